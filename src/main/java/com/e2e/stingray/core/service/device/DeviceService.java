/*
 * Keeps the device list as a JSON array in one file under the configuration directory, reading the
 * whole file on every call and rewriting it whole on every update. Lookups stream over a freshly
 * read list, so they always see the last write and hold no cache. updateDevice reads, merges and
 * writes under the instance lock that readDevices also takes, so two updates cannot interleave
 * their read and their write.
 */
package com.e2e.stingray.core.service.device;

import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.query.DevicePredicate;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The devices, kept in devices.json in the config dir.
 */
@ApplicationScoped
public class DeviceService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceService.class);

    /**
     * The config dir is asked for on every call, so each read or write uses the directory the
     * configuration service reports at that moment.
     */
    private File getFile() {
        return new File(ServiceLocator.getConfigurationService().getConfigDir(), "devices.json");
    }

    private synchronized List<Device> readDevices() {
        File file = getFile();
        try {
            // A missing file counts as no devices; the returned list is mutable, so updateDevice
            // can add the first device to it and the write then creates the file.
            return file.exists() ? ConfigurationService.MAPPER.readValue(file, new TypeReference<List<Device>>() {
            }) : new ArrayList<>();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public List<Device> retrieveDevicesByService(String service) {
        // Equals is called on the argument, so a device with a null managed service never matches,
        // and a null argument throws.
        return readDevices().stream().filter(d -> service.equals(d.getManagedService())).collect(Collectors.toList());
    }

    public List<Device> retrieveDevicesByPredicate(DevicePredicate predicate) {
        return readDevices().stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     * @return the device, null when there is none with that id
     */
    public Device retrieveDevice(String id) {
        return readDevices().stream().filter(d -> id.equals(d.getId())).findFirst().orElse(null);
    }

    /**
     * Merges the device's data into the stored device with its id, or stores it when there is
     * none, and rewrites the file.
     */
    public synchronized void updateDevice(Device device) {
        List<Device> devices = readDevices();
        // Matching is by id. On a match, only the data keys present in the new device overwrite;
        // keys it lacks keep their stored values. Example: stored data {a:1, b:2} merged with
        // {b:3} gives {a:1, b:3}.
        Device stored = devices.stream().filter(d -> device.getId().equals(d.getId())).findFirst().orElse(null);
        if (stored == null) {
            devices.add(device);
        } else {
            stored.getData().putAll(device.getData());
            if (device.getManagedService() != null) {
                stored.setManagedService(device.getManagedService());
            }
        }
        File file = getFile();
        try {
            ConfigurationService.MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, devices);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        logger.debug("Device {} updated", device.getId());
    }
}
