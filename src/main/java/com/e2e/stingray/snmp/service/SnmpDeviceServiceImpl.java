/*
 * Keeps an in-memory cache of SNMP-managed devices keyed by id, plus a derived IP-to-MAC map and
 * MAC set, all guarded by one reentrant read-write lock. loadDevices fills the cache from the
 * device service and rebuilds the derived collections. addOrUpdateDevice and removeDevice keep
 * them in step one device at a time, and getDevice can fetch a single missing device on demand.
 * The primary and backup address methods combine a device with the cached device named as its
 * backup to decide which of the two addresses is in use.
 */
package com.e2e.stingray.snmp.service;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.query.DevicePredicate;
import com.e2e.stingray.core.data.model.query.PredicateBuilder;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.core.service.license.LicenseService;
import com.e2e.stingray.snmp.predicates.IpAndMacPredicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class SnmpDeviceServiceImpl implements SnmpDeviceService {
    private static final Logger logger = LoggerFactory.getLogger(SnmpDeviceServiceImpl.class);

    @Inject
    private DeviceService deviceService;
    @Inject
    private LicenseService licenseService;

    /**
     * Devices managed by SNMP master list, keyed by device id
     */
    private final Map<String, Device> devices = new HashMap<>();

    /**
     * map {IP -> MAC} of the managed devices
     */
    private Map<String, String> devicesIpToMac;

    /**
     * Set describing all devices by their MAC address. Used when MAC addresses are required, this saves time versus
     * compiling them from the list of all mappings every call
     */
    private Set<String> devicesMac;

    /**
     * One lock covers devices, devicesIpToMac and devicesMac; because it is reentrant, a
     * write-lock holder can call removeDevice or take the read lock through getAuthorizedDevices.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    @Override
    public void loadDevices() {
        rwLock.writeLock().lock();
        try {
            // The map and MAC set are rebuilt from the freshly retrieved devices, so
            // retrieveDevices must run first.
            retrieveDevices();
            loadDevicesIpToMac();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public void unloadDevices() {
        rwLock.writeLock().lock();
        try {
            devices.clear();
            // These two collections are first created by loadDevicesIpToMac, so loadDevices must
            // have run before unloadDevices or addOrUpdateDevice uses them.
            devicesIpToMac.clear();
            devicesMac.clear();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public List<Device> getAuthorizedDevices() {
        rwLock.readLock().lock();
        try {
            // Returns a copy so callers can iterate without holding the lock; the Device objects
            // inside are still the cached instances.
            return new ArrayList<>(devices.values());
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public List<Device> getAuthorizedDevices(DevicePredicate predicate) {
        rwLock.readLock().lock();
        try {
            return devices.values().stream().filter(predicate).collect(Collectors.toList());
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Device getDeviceByIpAndMac(String ipAddress, String macAddress) {
        rwLock.readLock().lock();
        try {
            IpAndMacPredicate predicate = new IpAndMacPredicate(ipAddress, macAddress, licenseService);
            return devices.values().stream().filter(predicate).findFirst().orElse(null);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Device getDeviceByIp(String ipAddress) {
        // Blank input returns null before the lock is taken; otherwise the first device in map
        // iteration order whose IP data equals the argument is returned.
        if (StringUtils.isBlank(ipAddress)) {
            return null;
        }

        rwLock.readLock().lock();
        try {
            DevicePredicate predicate = PredicateBuilder.isEqualTo(CoreDeviceData.IP_ADDRESS, ipAddress);
            return devices.values().stream().filter(predicate).findFirst().orElse(null);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Device getDeviceByMac(String macAddress) {
        if (StringUtils.isBlank(macAddress)) {
            return null;
        }

        rwLock.readLock().lock();
        try {
            DevicePredicate predicate = PredicateBuilder.isEqualTo(CoreDeviceData.MAC_ADDRESS, macAddress);
            return devices.values().stream().filter(predicate).findFirst().orElse(null);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Device getDevice(String deviceId) {
        return getDevice(deviceId, false);
    }

    @Override
    public Device getDevice(String deviceId, boolean reloadIfMissing) {
        rwLock.readLock().lock();
        try {
            Device device = devices.get(deviceId);
            // Only a cache miss with reloadIfMissing true goes to the device service; a cached
            // device is returned directly.
            if (device == null && reloadIfMissing) {
                // the read lock must be released before the write lock can be taken
                rwLock.readLock().unlock();
                reloadDevice(deviceId);
                // The read lock is taken again so the finally block has a hold to release; the
                // nested call takes and releases its own hold and returns whatever reloadDevice
                // cached, or null.
                rwLock.readLock().lock();

                return getDevice(deviceId, false);
            }

            return device;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Map<String, String> getAuthorizedMacsByIp() {
        rwLock.readLock().lock();
        try {
            return new HashMap<>(devicesIpToMac);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Set<String> getAuthorizedMacs() {
        rwLock.readLock().lock();
        try {
            return new HashSet<>(devicesMac);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public String getPrimaryIp(final Device device) {
        // A proxy address, when set, overrides all backup logic.
        String proxyIp = device.getDataAsString(CoreDeviceData.PROXY_IP_ADDRESS);
        if (proxyIp != null) {
            return proxyIp;
        }

        Device backup = getBackupDevice(device);

        String primaryIp = device.getDataAsString(CoreDeviceData.IP_ADDRESS);
        String backupIp = backup != null ? backup.getDataAsString(CoreDeviceData.IP_ADDRESS) : null;
        // backupActive is boxed, and isTrue below treats a null as false.
        Boolean backupActive = backup != null ? backup.getDataAsBoolean(CoreDeviceData.IS_ACTIVE) : false;

        // Arguments are (active flag, backup, primary, fallback primary): with primary A and
        // backup B both set, an active backup yields B and an inactive one yields A; if either
        // address is blank the result is A.
        return getPrimaryOrBackupIp(backupActive, backupIp, primaryIp, primaryIp);
    }

    @Override
    public String getBackupIp(final Device device) {
        Device backup = getBackupDevice(device);

        String primaryIp = device.getDataAsString(CoreDeviceData.IP_ADDRESS);
        String backupIp = backup != null ? backup.getDataAsString(CoreDeviceData.IP_ADDRESS) : null;
        Boolean backupActive = backup != null ? backup.getDataAsBoolean(CoreDeviceData.IS_ACTIVE) : false;

        // Same rule with the two addresses swapped and no fallback: with A and B set, an active
        // backup yields A, the now inactive primary, and an inactive one yields B; a blank address
        // on either side yields null.
        return getPrimaryOrBackupIp(backupActive, primaryIp, backupIp, null);
    }

    @Override
    public String getBackupMac(final Device device) {
        Device backup = getBackupDevice(device);
        return backup != null ? backup.getDataAsString(CoreDeviceData.MAC_ADDRESS) : null;
    }

    @Override
    public boolean isBackupActive(final Device device) {
        Device backup = getBackupDevice(device);
        return backup != null ? backup.getDataAsBoolean(CoreDeviceData.IS_ACTIVE) : false;
    }

    @Override
    public void addOrUpdateDevice(final Device device) {
        rwLock.writeLock().lock();
        try {
            // Removing the previous entry first drops its old IP and MAC from the derived
            // collections, so a changed address leaves no stale mapping; the nested call reuses
            // the write lock already held.
            removeDevice(device.getId()); // removes device
            // The device is cached even without a usable IP and MAC; such a device simply gets no
            // entry in the map or the MAC set.
            devices.put(device.getId(), device);

            // Add IP-to-MAC mapping if the device provides it
            if (hasIpAndMac(device)) {
                devicesIpToMac.put(device.getDataAsString(CoreDeviceData.IP_ADDRESS),
                        device.getDataAsString(CoreDeviceData.MAC_ADDRESS));
                devicesMac.add(device.getDataAsString(CoreDeviceData.MAC_ADDRESS));
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public void removeDevice(final String deviceId) {
        rwLock.writeLock().lock();
        try {
            Device device = devices.get(deviceId);
            if (device != null) {
                String ipAddress = device.getDataAsString(CoreDeviceData.IP_ADDRESS);
                if (ipAddress != null) {
                    // Entries are removed by key, so an entry with the same IP or MAC that was
                    // added for another device goes as well.
                    devicesIpToMac.remove(ipAddress);
                }

                String macAddress = device.getDataAsString(CoreDeviceData.MAC_ADDRESS);
                if (macAddress != null) {
                    devicesMac.remove(macAddress);
                }

                devices.remove(deviceId);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    private Device getBackupDevice(final Device device) {
        // BACKUP_DEVICE holds a device id that is looked up in the cache, so a backup that is not
        // cached counts as no backup.
        String backupId = device.getDataAsString(CoreDeviceData.BACKUP_DEVICE);
        if (backupId == null) {
            return null;
        }

        rwLock.readLock().lock();
        try {
            return devices.get(backupId);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    private String getPrimaryOrBackupIp(Boolean returnFirst, String first, String second, String defaultValue) {
        if (StringUtils.isBlank(first) || StringUtils.isBlank(second)) {
            return defaultValue;
        }

        return BooleanUtils.isTrue(returnFirst) ? first : second;
    }

    private void retrieveDevices() {
        devices.clear();
        Iterable<Device> snmpDevices = deviceService.retrieveDevicesByService("snmp");
        snmpDevices.forEach(d -> devices.put(d.getId(), d));
    }

    private void retrieveDevice(final String deviceId) {
        Device device = deviceService.retrieveDevice(deviceId);
        // Only devices whose managed service is exactly "snmp" are cached; any other device, or a
        // null result, leaves the cache unchanged.
        if (device != null && device.getManagedService().equals("snmp")) {
            devices.put(device.getId(), device);
        }
    }

    /**
     * Reloads the device from the device service if it is not cached.
     */
    private void reloadDevice(final String deviceId) {
        rwLock.writeLock().lock();
        try {
            Device device = devices.get(deviceId);

            // The cache is checked again under the write lock because another thread may have
            // loaded the device after the read lock was released.
            if (device == null) {
                // Retrieve the device from the device service
                retrieveDevice(deviceId);
                // The whole map and MAC set are rebuilt rather than patched, even when nothing was
                // added.
                loadDevicesIpToMac();
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    private void loadDevicesIpToMac() {
        // getAuthorizedDevices takes the read lock while the caller holds the write lock, which
        // the reentrant lock allows. When two devices share an IP, the merge keeps the MAC met
        // first in map iteration order: MACs M1 then M2 at one IP give that IP -> M1.
        devicesIpToMac = getAuthorizedDevices().stream().filter(this::hasIpAndMac)
                .collect(Collectors.toMap(
                        d -> d.getDataAsString(CoreDeviceData.IP_ADDRESS),
                        d -> d.getDataAsString(CoreDeviceData.MAC_ADDRESS),
                        (mac1, mac2) -> mac1));

        // Built from the map's values, so M2 from a dropped duplicate is missing from the set
        // unless another IP maps to it.
        devicesMac = new HashSet<>(devicesIpToMac.values());
    }

    private boolean hasIpAndMac(final Device device) {
        // Uses isEmpty rather than isBlank, so a whitespace-only IP or MAC passes these two
        // checks.
        return !StringUtils.isEmpty(device.getDataAsString(CoreDeviceData.IP_ADDRESS))
                && !StringUtils.isEmpty(device.getDataAsString(CoreDeviceData.MAC_ADDRESS))
                // skip devices whose MAC value contains "::"
                && !device.getDataAsString(CoreDeviceData.MAC_ADDRESS).contains("::");
    }
}
