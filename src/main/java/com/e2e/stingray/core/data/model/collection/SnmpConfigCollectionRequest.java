/*
 * Requests a configuration collection for one device id.
 */
package com.e2e.stingray.core.data.model.collection;

/**
 * An on-demand configuration collection of one device.
 */
public class SnmpConfigCollectionRequest {

    private final String deviceId;

    public SnmpConfigCollectionRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
