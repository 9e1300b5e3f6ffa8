/*
 * A DeviceObject with an id and no extra state; the id must be given, since no no-arg constructor
 * is declared.
 */
package com.e2e.stingray.core.data.model.service;

import com.e2e.stingray.core.data.model.device.DeviceObject;

/**
 * A service of the platform installed on a host.
 */
public class InstalledService extends DeviceObject {

    public InstalledService(String id) {
        super(id);
    }
}
