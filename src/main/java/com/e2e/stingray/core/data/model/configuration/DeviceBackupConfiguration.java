/*
 * Device backup settings, defaulting to a retry count of 1.
 */
package com.e2e.stingray.core.data.model.configuration;

/**
 * Settings of device backups; the initialiser is the default.
 */
public class DeviceBackupConfiguration {

    private int retryCount = 1;

    public int getRetryCount() {
        return retryCount;
    }
}
