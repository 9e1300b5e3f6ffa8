/*
 * Data keys for installed services; every key is stored under its constant name and read as a
 * String.
 */
package com.e2e.stingray.core.data.model.service;

import com.e2e.stingray.core.data.model.device.DeviceData;

/**
 * The data keys of an installed service.
 */
public enum CoreServiceData implements DeviceData {
    HOSTNAME, IP_ADDRESS;

    @Override
    public String getName() {
        return name();
    }

    @Override
    public Class<?> getType() {
        return String.class;
    }
}
