/*
 * Runs SNMP change requests against devices. A request with a change template is routed by its
 * type. Plain configuration changes go straight to ConfigController. Firmware, config-push and
 * restart types go through a generic helper: it resolves the read and write SNMP users and the
 * device address, builds an ActiveSnmpContext, gets a controller from a factory method, and runs
 * one operation on it while holding a per-address semaphore. The batch entry point applies one
 * change across parallel lists of devices, credentials and versions. The firmware and config-push
 * factories throw here, so those request types need a subclass that overrides them.
 */
package com.e2e.stingray.snmp.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.ChangeTemplate;
import com.e2e.stingray.core.data.model.changemanagement.SnmpChangeRequest;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.snmp.SnmpConfigurationRequest;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.snmp.ActiveSnmpContext;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.configuration.SnmpChangeConfig;
import com.e2e.stingray.snmp.configuration.SnmpServiceProperties;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.e2e.stingray.snmp.service.SnmpDeviceService;
import com.e2e.stingray.snmp.util.SnmpMutexPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSnmpConfigurationService implements SnmpConfigurationService {
    private static final Logger logger = LoggerFactory.getLogger(DefaultSnmpConfigurationService.class);

    @Inject
    private SnmpServiceProperties snmpServiceProperties;

    /**
     * Qualified runner used for changes; it is handed to every ActiveSnmpContext built here and
     * returned by getSnmpRunner.
     */
    @Inject
    @SnmpChangeConfig
    private SnmpRunner snmpRunner;

    @Inject
    private ConfigController controller;

    @Inject
    private SnmpDeviceService snmpDeviceService;

    @Override
    public void changeConfig(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate, String runId, Device device, ChangeResultDetail changeResult) {
        logger.info("Running change request [{}] for device: {}", changeRequest.getName(), device.getId());

        // A type with no case here does nothing and raises no error; all four restart types share
        // the firmware controller factory and differ only in the operation run.
        switch (changeRequest.getType()) {
            case CONFIGURATION_CHANGE:
                // This path ignores runId and changeResult, takes no device mutex and passes false
                // as the last ConfigController argument, where the batch path passes true.
                changeConfig(changeRequest, changeTemplate, device);
                break;
            case FIRMWARE_CHANGE:
                changeConfig(this::getFirmwarePushController, this::pushFirmware, changeRequest, changeTemplate, runId, device, changeResult);
                break;
            case CONFIG_PUSH:
                changeConfig(this::getConfigPushController, this::pushConfig, changeRequest, changeTemplate, runId, device, changeResult);
                break;
            case RESTART_ACTIVE:
                changeConfig(this::getFirmwarePushController, this::restartActive, changeRequest, changeTemplate, runId, device, changeResult);
                break;
            case RESTART_INACTIVE:
                changeConfig(this::getFirmwarePushController, this::restartInactive, changeRequest, changeTemplate, runId, device, changeResult);
                break;
            case RESTART_LATEST:
                changeConfig(this::getFirmwarePushController, this::restartLatest, changeRequest, changeTemplate, runId, device, changeResult);
                break;
            case RESTART_VERSION:
                changeConfig(this::getFirmwarePushController, this::restartVersion, changeRequest, changeTemplate, runId, device, changeResult);
                break;
        }
    }

    @Override
    public void changeConfig(SnmpConfigurationRequest request) {
        List<String> devices = request.getDevices();
        List<String> snmpWriteCredentials = request.getSnmpWriteCredentials();
        List<SnmpVersion> snmpWriteVersions = request.getSnmpWriteVersions();

        // The three lists are matched by index, so all must be the same length; for example 3
        // devices with 2 credentials fails with INVALID_REQUEST_PARAMS before any device is
        // touched.
        if (devices.size() != snmpWriteCredentials.size() || devices.size() != snmpWriteVersions.size()) {
            logger.warn("Number of devices ({}), SNMP write credentials ({}), and SNMP write versions ({}) are not the same",
                    devices.size(), snmpWriteCredentials.size(), snmpWriteVersions.size());
            throw new ChangeManagementServiceException(ChangeManagementError.INVALID_REQUEST_PARAMS);
        }

        // Becomes true once any device succeeds; failures of single devices are logged at debug
        // level and swallowed, so the loop always continues to the next index.
        boolean success = false;
        for (int i = 0; i < devices.size(); i++) {
            String deviceId = devices.get(i);
            try {
                Device device = snmpDeviceService.getDevice(deviceId);
                if (device == null) {
                    logger.warn("Could not find authorized device {}", deviceId);
                    // Caught by the catch below like any other failure, so an unknown device id
                    // only skips that entry.
                    throw new ChangeManagementServiceException(ChangeManagementError.DEVICE_NOT_FOUND);
                }

                controller.changeConfig(device.getId(), device.getDataAsString(CoreDeviceData.IP_ADDRESS),
                        device.getDataAsInteger(CoreDeviceData.PORT), snmpWriteCredentials.get(i), snmpWriteVersions.get(i),
                        request.getChangeConfig(), Collections.singletonList(request.getConfigChange()), true);
                success = true;
            } catch (Exception e) {
                logger.debug("could not change configuration for device {} [{}]}", deviceId, e);
            }
        }

        // Devices a and b with a failing and b succeeding ends without an exception; an empty
        // device list never sets success and so always throws here.
        if (!success) {
            // fail if we cannot change configuration for any devices on this list
            throw new ChangeManagementServiceException(ChangeManagementError.VALUE_NOT_CHANGED);
        }
    }

    @Override
    public SnmpUser getSnmpUser(String snmpCredential, SnmpVersion snmpVersion, Integer port) {
        // The credential goes into the V1/V2c list or the V3 list depending on the version, and
        // the other list is empty; any other version, including null, leaves both empty.
        List<SnmpUser> users = snmpServiceProperties.getSnmpUsers(getSnmpV1OrV2Credentials(snmpCredential, snmpVersion),
                getSnmpV3Credentials(snmpCredential, snmpVersion), port);

        if (CollectionUtils.isEmpty(users)) {
            return null;
        }

        // Of the users returned, the first whose version equals the requested one wins; null when
        // none match.
        return users.stream()
                .filter(u -> u.getVersion() == snmpVersion)
                .findFirst()
                .orElse(null);
    }

    @Override
    public SnmpRunner getSnmpRunner() {
        return snmpRunner;
    }

    private void changeConfig(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate, Device device) {
        controller.changeConfig(device.getId(), device.getDataAsString(CoreDeviceData.IP_ADDRESS),
                device.getDataAsInteger(CoreDeviceData.PORT), changeRequest.getWriteCredential(),
                changeRequest.getWriteVersion(), changeTemplate.getChangeConfig(), changeTemplate.getConfigChanges(), false);
    }

    private <T extends ChangeController> void changeConfig(
            ChangeControllerFactory<T> controllerFactory, UpdateDevice<T> operation,
            SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate, String runId, Device device,
            ChangeResultDetail changeResult) {
        String ipAddress = device.getDataAsString(CoreDeviceData.IP_ADDRESS);
        // The read user comes from the credential stored on the device and the write user from the
        // request; either can be null when no user matches, and is passed on as is.
        SnmpUser readUser = getSnmpUser(device.getDataAsString(CoreDeviceData.SNMP_CREDENTIAL),
                (SnmpVersion) device.getDataAsEnum(CoreDeviceData.SNMP_VERSION),
                device.getDataAsInteger(CoreDeviceData.PORT));
        SnmpUser writeUser = getSnmpUser(changeRequest.getWriteCredential(),
                changeRequest.getWriteVersion(),
                device.getDataAsInteger(CoreDeviceData.PORT));

        InetAddress deviceIpAddress;
        try {
            // Converts the stored address, which may require a name lookup; failure maps to
            // UNKNOWN_HOST before any controller is created.
            deviceIpAddress = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            throw new ChangeManagementServiceException(ChangeManagementError.UNKNOWN_HOST);
        }

        ActiveSnmpContext context = new ActiveSnmpContext(deviceIpAddress, readUser, writeUser, snmpRunner);

        // Runs outside the try below, so an UnsupportedOperationException from the default
        // factories propagates unwrapped and no mutex is taken.
        T controller = controllerFactory.getChangeController(changeRequest, changeTemplate, runId, context, device, changeResult);

        if (controller == null) {
            throw new ChangeManagementServiceException(ChangeManagementError.DEVICE_NOT_SUPPORTED);
        }

        // Wait for any other change tasks for this device to finish
        Semaphore mutex = null;
        try {
            // Mutexes are keyed by the IP address string, so changes to one address run one at a
            // time and different addresses run in parallel. The mutex is kept only once acquired,
            // so the release in finally frees it on both success and failure, and an interrupted
            // wait releases nothing.
            Semaphore deviceMutex = SnmpMutexPool.getInstance().getObject(ipAddress);
            deviceMutex.acquire();
            mutex = deviceMutex;

            operation.update(controller);
        } catch (Exception e) {
            logger.debug("exception while running configuration change", e);
            // A ChangeManagementServiceException from the operation keeps its own error code;
            // anything else, including an interrupted wait for the mutex, becomes RUN_ERROR.
            throw ServiceExceptionHandler.getWrappedException(e, ChangeManagementError.RUN_ERROR);
        } finally {
            if (mutex != null) {
                mutex.release();
            }
        }
    }

    /**
     * These small adapters let the switch pass a controller method as an UpdateDevice operation of
     * the matching controller type.
     */
    private void pushFirmware(FirmwarePushController controller) {
        controller.pushFirmware();
    }

    private void restartActive(FirmwarePushController controller) {
        controller.restartActive();
    }

    private void restartInactive(FirmwarePushController controller) {
        controller.restartInactive();
    }

    private void restartLatest(FirmwarePushController controller) {
        controller.restartLatest();
    }

    private void restartVersion(FirmwarePushController controller) {
        controller.restartVersion();
    }

    private void pushConfig(ConfigPushController controller) {
        controller.pushConfig();
    }

    /**
     * Default rejects firmware and restart requests; a subclass returns a device-specific
     * controller, or null to get DEVICE_NOT_SUPPORTED.
     */
    protected FirmwarePushController getFirmwarePushController(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate,
                                                               String runId, ActiveSnmpContext context, Device device, ChangeResultDetail changeResult) {
        throw new UnsupportedOperationException("Firmware Push not supported for this service");
    }

    protected ConfigPushController getConfigPushController(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate,
                                                               String runId, ActiveSnmpContext context, Device device, ChangeResultDetail changeResult) {
        throw new UnsupportedOperationException("Config Push not supported for this service");
    }

    private List<String> getSnmpV1OrV2Credentials(String snmpCredential, SnmpVersion snmpVersion) {
        // Wraps the single credential in a list for the V1/V2c lookup; empty otherwise.
        return SnmpVersion.V1.equals(snmpVersion) || SnmpVersion.V2c.equals(snmpVersion) ? Arrays.asList(snmpCredential) : Collections.emptyList();
    }

    private List<String> getSnmpV3Credentials(String snmpCredential, SnmpVersion snmpVersion) {
        return SnmpVersion.V3.equals(snmpVersion) ? Arrays.asList(snmpCredential) : Collections.emptyList();
    }

    /**
     * Its signature matches the protected factory methods so they can be passed as method
     * references.
     */
    public interface ChangeControllerFactory<T extends ChangeController> {
        T getChangeController(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate,
                              String runId, ActiveSnmpContext context, Device device, ChangeResultDetail changeResult);
    }

    public interface UpdateDevice<T extends ChangeController> {
        void update(T controller);
    }

}
