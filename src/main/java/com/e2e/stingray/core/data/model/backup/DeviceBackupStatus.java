/*
 * The outcome of a device backup.
 */
package com.e2e.stingray.core.data.model.backup;

public enum DeviceBackupStatus {
    OK, FAILED
}
