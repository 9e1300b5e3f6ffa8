/*
 * Runs SNMP device backups for one device at a time. backupDevice reads the device's address, port
 * and read credential, and takes the write credential and version from the request. It resolves
 * the address, builds an ActiveSnmpContext and asks getDeviceBackupController for a controller. It
 * then runs that controller while holding a per-address semaphore. getDeviceBackupController here
 * always throws UnsupportedOperationException, so a subclass must override it before any backup
 * can run. getDevices returns the authorized devices matching the filter's predicate.
 */
package com.e2e.stingray.snmp.backup;

import com.e2e.stingray.core.data.model.backup.DeviceBackupRequest;
import com.e2e.stingray.core.data.model.backup.SnmpDeviceBackupRequest;
import com.e2e.stingray.core.data.model.configuration.DeviceBackupConfiguration;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.device.DeviceFilter;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.core.service.ServiceException;
import com.e2e.stingray.core.service.backup.DeviceBackupController;
import com.e2e.stingray.core.service.backup.DeviceBackupRunner;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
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

public class SnmpDeviceBackupRunner implements DeviceBackupRunner {

	private static final Logger logger = LoggerFactory.getLogger(SnmpDeviceBackupRunner.class);
	
	@Inject
	private ConfigurationService configurationService;
	@Inject
	private SnmpDeviceService snmpDeviceService;
	@Inject
	private SnmpServiceProperties snmpServiceProperties;
	@Inject
	@SnmpChangeConfig
	private SnmpRunner snmpRunner;
	
	public List<Device> getDevices(DeviceFilter deviceFilter) {
		return snmpDeviceService.getAuthorizedDevices(deviceFilter.getPredicate());
	}
	
	public void backupDevice(DeviceBackupRequest request, Device device) {
		logger.info("running backup request [{}] for device: {}", request.getName(), device.getId());
		
		// The request must be an SnmpDeviceBackupRequest; any other type fails here with
		// ClassCastException before any SNMP work.
		SnmpDeviceBackupRequest backupRequest = (SnmpDeviceBackupRequest) request;
		
		String ipAddress = device.getDataAsString(CoreDeviceData.IP_ADDRESS);
		
		// The read user comes from the device's stored credential and version. The write user
		// comes from the request but uses the device's port. Either is null when no configured
		// user matches.
		SnmpUser readUser = getSnmpUser(device.getDataAsString(CoreDeviceData.SNMP_CREDENTIAL), 
										device.getDataAsEnum(CoreDeviceData.SNMP_VERSION),
										device.getDataAsInteger(CoreDeviceData.PORT));
		SnmpUser writeUser = getSnmpUser(backupRequest.getWriteCredential(), backupRequest.getWriteVersion(),
										device.getDataAsInteger(CoreDeviceData.PORT));

		InetAddress deviceIpAddress;
		try {
			// getByName accepts a host name or a literal address; a lookup failure becomes a
			// ServiceException.
			deviceIpAddress = InetAddress.getByName(ipAddress);
		}
		catch (UnknownHostException e) {
			throw new ServiceException("Unknown host", e);
		}
		
		ActiveSnmpContext context = new ActiveSnmpContext(deviceIpAddress, readUser, writeUser, snmpRunner);
		
		DeviceBackupConfiguration configuration = configurationService.retrieveConfiguration(DeviceBackupConfiguration.class);
		
		// The retry count comes from the global DeviceBackupConfiguration, read on every call.
		DeviceBackupController controller = getDeviceBackupController(backupRequest, context, device, configuration.getRetryCount());

		// Guards against overrides that return null for unsupported devices.
		if (controller == null) {
			throw new ServiceException("Could not find device backup controller for device");
		}
		
		// A semaphore keyed on the address string serialises SNMP work against that address. It
		// is kept only once acquired, so an interrupted wait releases nothing.
		Semaphore mutex = null;
		// A controller built on SnmpDeviceBackupController catches its own backup errors, so this
		// catch mainly sees interruption while waiting for the semaphore, or failures in cleanup
		// or the device update. Each of these is rewrapped as a ServiceException.
		try {
			Semaphore deviceMutex = SnmpMutexPool.getInstance().getObject(ipAddress);
			deviceMutex.acquire();
			mutex = deviceMutex;

			controller.backupDevice();
		}
		catch (Throwable t) {
			logger.debug("exception while running device backup", t);
			throw new ServiceException("Error running device backup", t);
		}
		finally {
			if (mutex != null) {
				mutex.release();
			}
		}
	}
	
	/**
	 * The credential goes into the v1/v2c list or the v3 list depending on the version, and the
	 * other list is left empty. For example, V2c with credential c and port 161 asks for (["c"],
	 * [], 161). The first returned user whose version matches is chosen. A null or unmatched
	 * version yields null.
	 */
	private SnmpUser getSnmpUser(String snmpCredential, SnmpVersion snmpVersion, Integer port) {
		List<SnmpUser> users = snmpServiceProperties.getSnmpUsers(getSnmpV1OrV2Credentials(snmpCredential, snmpVersion), 
																	getSnmpV3Credentials(snmpCredential, snmpVersion), 
																	port);
		if (CollectionUtils.isEmpty(users)) {
			return null;
		}
		
		return users.stream().filter(u -> u.getVersion() == snmpVersion).findFirst().orElse(null);
	}
	
	/**
	 * A hook for subclasses that support backups; it receives the request already cast and the
	 * configured retry count.
	 */
	protected DeviceBackupController getDeviceBackupController(SnmpDeviceBackupRequest request, 
			ActiveSnmpContext context, Device device, int numRetries) {
		throw new UnsupportedOperationException("Device backups are not supported for this service");
	}
	
	private List<String> getSnmpV1OrV2Credentials(String snmpCredential, SnmpVersion snmpVersion) {
		if (SnmpVersion.V1.equals(snmpVersion) || SnmpVersion.V2c.equals(snmpVersion)) {
			return Arrays.asList(snmpCredential);
		}
		
		return Collections.emptyList();
	}
	
	private List<String> getSnmpV3Credentials(String snmpCredential, SnmpVersion snmpVersion) {
		if (SnmpVersion.V3.equals(snmpVersion)) {
			return Arrays.asList(snmpCredential);
		}
		
		return Collections.emptyList();
	}
}
