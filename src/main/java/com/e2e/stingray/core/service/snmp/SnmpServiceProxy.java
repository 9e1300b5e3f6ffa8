/*
 * Carries requests from the platform into the SNMP side. A configuration collection runs the
 * generic configuration collection against one device looked up by id. A backup goes over every
 * device the backup runner selects by the request's filter, one device at a time on the calling
 * thread.
 */
package com.e2e.stingray.core.service.snmp;

import com.e2e.stingray.core.data.model.backup.DeviceBackupMessage;
import com.e2e.stingray.core.data.model.backup.DeviceBackupRequest;
import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.collection.SnmpConfigCollectionRequest;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.backup.DeviceBackupRunner;
import com.e2e.stingray.snmp.collectors.DeviceCollector;
import com.e2e.stingray.snmp.service.SnmpDeviceService;

import java.util.Collections;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform's calls into the SNMP service: on-demand configuration collections and device
 * backups.
 */
@ApplicationScoped
public class SnmpServiceProxy {

    private static final Logger logger = LoggerFactory.getLogger(SnmpServiceProxy.class);
    static final String CONFIGURATION_COLLECTION = "generic-configuration";

    @Inject
    private SnmpDeviceService snmpDeviceService;
    @Inject
    private DeviceBackupRunner deviceBackupRunner;

    public void runConfigCollection(SnmpConfigCollectionRequest request) {
        Device device = snmpDeviceService.getDevice(request.getDeviceId(), true);
        // An unknown device id is logged and nothing runs.
        if (device == null) {
            logger.warn("Device {} not found: no configuration collection", request.getDeviceId());
            return;
        }
        // The collection is named only by the fixed id, and runs on a fresh collector against a
        // one-element list.
        new DeviceCollector().run(new CollectionSchedule(CONFIGURATION_COLLECTION), Collections.singletonList(device));
    }

    /**
     * Backs up each device the request selects; a failed backup is logged and the others go on.
     */
    public void runDeviceBackup(DeviceBackupMessage message) {
        DeviceBackupRequest request = message.getRequest();
        for (Device device : deviceBackupRunner.getDevices(request.getDeviceFilter())) {
            try {
                // Only RuntimeException is caught per device; an Error still ends the loop.
                deviceBackupRunner.backupDevice(request, device);
            } catch (RuntimeException e) {
                logger.error("Backup [{}] of device {} failed", request.getName(), device.getId(), e);
            }
        }
    }
}
