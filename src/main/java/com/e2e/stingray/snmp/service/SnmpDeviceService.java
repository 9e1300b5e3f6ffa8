package com.e2e.stingray.snmp.service;

import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.query.DevicePredicate;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This service is responsible for managing a group of devices by SNMP and a set of authorized users.
 * <p/>
 * Devices can be modified after being returned by this class; consumers and the rest of the system must notify this
 * service when a device is updated so it can make corresponding updates if necessary.
 *
 */
public interface SnmpDeviceService {
    /**
     * Retrieves all devices from the device service that are managed by SNMP and authorized, and initializes any caches
     */
    void loadDevices();

    /**
     * Clears out all caches
     */
    void unloadDevices();

    /**
     * Returns a list of all devices managed by SNMP and authorized
     *
     * @return all devices managed by snmp and authorized
     */
    List<Device> getAuthorizedDevices();

    /**
     * Returns a list of all devices managed by snmp and authorized and matching the specified {@code predicate}
     *
     * @param predicate - predicate for the devices
     * @return List of authorized devices
     */
    List<Device> getAuthorizedDevices(DevicePredicate predicate);

    /**
     * Returns a device with the given IP Address and MAC Address or NULL if no such device
     *
     * @param ipAddress - IP Address
     * @param macAddress - MAC Address
     * @return the device with the given IP Address and MAC Address
     */
    Device getDeviceByIpAndMac(String ipAddress, String macAddress);

    /**
     * Returns a device with the given IP Address or NULL if no such device
     *
     * @param ipAddress - IP Address
     * @return the Device with the exact IP address specified. Null if none.
     */
    Device getDeviceByIp(String ipAddress);

    /**
     * Returns a device with the given MAC Address or NULL if no such device
     *
     * @param macAddress - MAC Address
     * @return - the Device with the MAC address specified
     */
    Device getDeviceByMac(String macAddress);

    /**
     * Returns the device with the given {@code deviceId} or NULL if no such device
     *
     * @param deviceId
     * @return - the device with the given {@code deviceId}
     */
    Device getDevice(String deviceId);

    /**
     * Returns the device with the given {@code deviceId} or NULL if no such device 
     *
     * The method can also reload the device from the device service
     *
     * @param deviceId - the device id
     * @param reload - if true, will attempt to reload the device from the device service if not in the cache.
     * @return the Device
     */
    Device getDevice(String deviceId, boolean reload);

    /**
     * Returns all authorized and managed devices IP's to their respective MAC.
     *
     * @return a map of device IP to device MAC of the current authorized and managed devices
     */
    Map<String, String> getAuthorizedMacsByIp();

    /**
     * Returns all authorized and managed devices MAC's
     *
     * @return all authorized and managed devices MAC's
     */
    Set<String> getAuthorizedMacs();

    /**
     * Returns the currently active IP for this device and its backup (if it exists)
     *
     * @param device - Device
     * @return - the active IP for this device and its backup
     */
    String getPrimaryIp(Device device);

    /**
     * Returns the currently inactive IP of this device and its backup, or null if the device has no backup IP
     */
    String getBackupIp(Device device);

    /**
     * Returns the backup MAC for this device
     */
    String getBackupMac(Device device);

    /**
     * Indicates whether this device has a backup and whether that backup is currently active
     *
     * @param device - device
     * @return true if this device has a backup that is currently active
     */
    boolean isBackupActive(Device device);

    /**
     * Adds or updates the device in this service
     *
     * @param device the device to add or update
     */
    void addOrUpdateDevice(Device device);

    /**
     * Removes the device from the service, if it was being managed
     *
     * @param deviceId the id of the device to remove
     */
    void removeDevice(String deviceId);
}
