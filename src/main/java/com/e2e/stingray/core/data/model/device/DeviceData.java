package com.e2e.stingray.core.data.model.device;

/**
 * A key of the data held on a device.
 */
public interface DeviceData {

    String name();
}
