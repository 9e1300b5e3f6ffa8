/*
 * Carries a backup request to whatever runs it.
 */
package com.e2e.stingray.core.data.model.backup;

/**
 * Asks the service to run a backup request.
 */
public class DeviceBackupMessage {

    private final DeviceBackupRequest request;

    public DeviceBackupMessage(DeviceBackupRequest request) {
        this.request = request;
    }

    public DeviceBackupRequest getRequest() {
        return request;
    }
}
