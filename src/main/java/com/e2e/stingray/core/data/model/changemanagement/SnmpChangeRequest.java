/*
 * Describes a named SNMP change run: its type, its write credential and version, and a firmware
 * version.
 */
package com.e2e.stingray.core.data.model.changemanagement;

import com.e2e.stingray.core.data.model.snmp.SnmpVersion;

/**
 * A named change run on devices over SNMP with a write credential.
 */
public class SnmpChangeRequest {

    /**
     * The kind of change to run, including configuration, firmware, config push and the restart
     * variants.
     */
    public enum Type {
        CONFIGURATION_CHANGE, FIRMWARE_CHANGE, CONFIG_PUSH, RESTART_ACTIVE, RESTART_INACTIVE, RESTART_LATEST,
        RESTART_VERSION
    }

    private String name;
    private Type type;
    private String writeCredential;
    private SnmpVersion writeVersion;
    private String firmwareVersion;

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getWriteCredential() {
        return writeCredential;
    }

    public SnmpVersion getWriteVersion() {
        return writeVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
