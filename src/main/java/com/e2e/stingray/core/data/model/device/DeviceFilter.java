/*
 * Turns a list of device ids into a DevicePredicate.
 */
package com.e2e.stingray.core.data.model.device;

import com.e2e.stingray.core.data.model.query.DevicePredicate;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects devices by id; with no ids it selects every device.
 */
public class DeviceFilter {

    private List<String> deviceIds = new ArrayList<>();

    public DevicePredicate getPredicate() {
        // An empty list puts no limit on the ids; otherwise the object's id must equal one of the
        // listed ids.
        return device -> deviceIds.isEmpty() || deviceIds.contains(device.getId());
    }
}
