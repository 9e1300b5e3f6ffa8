/*
 * Adds the write credential and SNMP version used for the backup to the base request.
 */
package com.e2e.stingray.core.data.model.backup;

import com.e2e.stingray.core.data.model.snmp.SnmpVersion;

/**
 * A device backup run over SNMP with a write credential.
 */
public class SnmpDeviceBackupRequest extends DeviceBackupRequest {

    private String writeCredential;
    private SnmpVersion writeVersion;

    public String getWriteCredential() {
        return writeCredential;
    }

    public SnmpVersion getWriteVersion() {
        return writeVersion;
    }
}
