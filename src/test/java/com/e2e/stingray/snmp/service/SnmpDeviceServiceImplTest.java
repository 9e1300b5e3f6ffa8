/*
 * Tests the SNMP device cache that SnmpDeviceService builds from the devices.json given to the
 * container. It covers lookups by id, IP and MAC, the IP-to-MAC map, and a device's primary and
 * backup addresses. It also checks how the cache picks up a device added later and drops it again.
 * The tests share one container and therefore one cache.
 */
package com.e2e.stingray.snmp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.snmp.ServiceContainer;

import java.util.Map;
import java.util.Set;

import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SNMP device cache, loaded by the start from devices.json.
 */
class SnmpDeviceServiceImplTest {

    private static WeldContainer container;
    private static SnmpDeviceService devices;

    @BeforeAll
    static void start() throws Exception {
        // Only devices.json is supplied; ServiceContainer.DEVICES is the device list loaded at
        // start.
        container = ServiceContainer.start(Map.of("devices.json", ServiceContainer.DEVICES));
        devices = container.select(SnmpDeviceService.class).get();
    }

    @AfterAll
    static void stop() {
        container.close();
    }

    @Test
    void startLoadsOnlyTheSnmpDevices() {
        assertEquals(3, devices.getAuthorizedDevices().size());
        assertEquals("switch-1", devices.getDeviceByIp("127.0.0.2").getId());
        assertEquals("router-1", devices.getDeviceByMac("00:11:22:33:44:01").getId());
        assertNull(devices.getDeviceByIp("127.0.0.3"));
        assertEquals(Map.of("127.0.0.1", "00:11:22:33:44:01", "127.0.0.4", "00:11:22:33:44:02"),
                devices.getAuthorizedMacsByIp());
    }

    @Test
    void primaryIpIsTheBackupsOnlyWhileTheBackupIsActive() {
        Device router = devices.getDevice("router-1");
        assertEquals("127.0.0.1", devices.getPrimaryIp(router));
        assertEquals("127.0.0.4", devices.getBackupIp(router));
        assertFalse(devices.isBackupActive(router));
        assertNull(devices.getBackupIp(devices.getDevice("switch-1")));

        Device backup = devices.getDevice("router-1b");
        backup.setData(CoreDeviceData.IS_ACTIVE, true);
        devices.addOrUpdateDevice(backup);
        try {
            assertTrue(devices.isBackupActive(router));
            assertEquals("127.0.0.4", devices.getPrimaryIp(router));
            assertEquals("127.0.0.1", devices.getBackupIp(router));
        } finally {
            // The flag is reset in finally on the same Device object that was pushed into the
            // cache, so a failed assertion still restores it.
            backup.setData(CoreDeviceData.IS_ACTIVE, false);
        }
    }

    @Test
    void deviceAddedAfterTheLoadIsFoundOnReloadAndRemovedAgain() {
        Device added = new Device("switch-2");
        added.setManagedService("snmp");
        added.setData(CoreDeviceData.IP_ADDRESS, "127.0.0.5");
        added.setData(CoreDeviceData.MAC_ADDRESS, "00:11:22:33:44:05");
        // The new device is saved through the general DeviceService, not through the SNMP cache.
        container.select(DeviceService.class).get().updateDevice(added);

        // A plain lookup does not see it. Passing true makes getDevice find it, and after that its
        // MAC is authorized too.
        assertNull(devices.getDevice("switch-2"));
        assertEquals("127.0.0.5", devices.getDevice("switch-2", true).getDataAsString(CoreDeviceData.IP_ADDRESS));
        Set<String> macs = devices.getAuthorizedMacs();
        assertTrue(macs.contains("00:11:22:33:44:05"));

        // Removing it drops its IP from both the device lookup and the IP-to-MAC map.
        devices.removeDevice("switch-2");
        assertNull(devices.getDeviceByIp("127.0.0.5"));
        assertFalse(devices.getAuthorizedMacsByIp().containsKey("127.0.0.5"));
        // the caller's set is its own, not the cache's
        assertTrue(macs.contains("00:11:22:33:44:05"));
    }

    @Test
    void ipAndMacLookupNeedsALicence() {
        // This lookup returns null even for router-1's exact IP and MAC pair.
        assertNull(devices.getDeviceByIpAndMac("127.0.0.1", "00:11:22:33:44:01"));
    }
}
