/*
 * Contract for data keys: the name used in the data map and the class its value is read as.
 */
package com.e2e.stingray.core.data.model.device;

/**
 * A key of the data held on a device, with the type of its value.
 */
public interface DeviceData {

    String getName();

    Class<?> getType();
}
