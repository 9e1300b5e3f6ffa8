/*
 * A device object that adds the name of the service managing it and a blacked-out flag to the id
 * and keyed data of DeviceObject.
 */
package com.e2e.stingray.core.data.model.device;

/**
 * A managed device; managedService names the service that manages it ("snmp", "icmp", ...).
 */
public class Device extends DeviceObject {

    private String managedService;
    private boolean blackedOut;

    public Device() {
    }

    public Device(String id) {
        super(id);
    }

    public String getManagedService() {
        return managedService;
    }

    public void setManagedService(String managedService) {
        this.managedService = managedService;
    }

    public boolean isBlackedOut() {
        return blackedOut;
    }
}
