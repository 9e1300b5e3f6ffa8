/*
 * A DeviceObject with no state of its own; all interface values live in its data map.
 */
package com.e2e.stingray.core.data.model.networkinterface;

import com.e2e.stingray.core.data.model.device.DeviceObject;

/**
 * A network interface of a device; its id is the interface index.
 */
public class NetworkInterface extends DeviceObject {

    public NetworkInterface() {
    }

    public NetworkInterface(String id) {
        super(id);
    }
}
