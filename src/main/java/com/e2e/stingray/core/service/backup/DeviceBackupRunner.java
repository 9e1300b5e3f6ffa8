/*
 * Implementations decide how a DeviceFilter maps to their own devices; backupDevice then handles
 * one of those devices for a given request.
 */
package com.e2e.stingray.core.service.backup;

import com.e2e.stingray.core.data.model.backup.DeviceBackupRequest;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.device.DeviceFilter;

import java.util.List;

/**
 * Runs backup requests for a service: which devices a filter selects, and the backup of one.
 */
public interface DeviceBackupRunner {

    List<Device> getDevices(DeviceFilter deviceFilter);

    void backupDevice(DeviceBackupRequest request, Device device);
}
