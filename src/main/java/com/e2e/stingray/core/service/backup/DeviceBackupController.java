/*
 * Takes no arguments, so an implementation must already hold the device and the settings it backs
 * up.
 */
package com.e2e.stingray.core.service.backup;

/**
 * Backs up one device.
 */
public interface DeviceBackupController {

    void backupDevice();
}
