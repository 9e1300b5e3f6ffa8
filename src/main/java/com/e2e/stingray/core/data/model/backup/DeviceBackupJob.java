/*
 * Base class for a backup job. A subclass runs the request given through setRequest.
 */
package com.e2e.stingray.core.data.model.backup;

/**
 * A scheduled device backup; execute runs its request.
 */
public abstract class DeviceBackupJob {

    /**
     * This is null until setRequest is called, so it must be set before execute.
     */
    protected DeviceBackupRequest request;

    public void setRequest(DeviceBackupRequest request) {
        this.request = request;
    }

    public abstract void execute();
}
