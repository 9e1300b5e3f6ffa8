/*
 * Names a backup and holds the filter that selects its devices.
 */
package com.e2e.stingray.core.data.model.backup;

import com.e2e.stingray.core.data.model.device.DeviceFilter;

/**
 * A named backup of the devices its filter selects.
 */
public class DeviceBackupRequest {

    private String name;
    /**
     * The filter starts as a default-constructed DeviceFilter, not null.
     */
    private DeviceFilter deviceFilter = new DeviceFilter();

    public String getName() {
        return name;
    }

    public DeviceFilter getDeviceFilter() {
        return deviceFilter;
    }
}
