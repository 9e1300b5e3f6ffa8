/*
 * Carries one change, both as a config name and as a ConfigChange, together with the devices it
 * applies to and the SNMP write settings for each device.
 */
package com.e2e.stingray.core.data.model.snmp;

import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;

import java.util.ArrayList;
import java.util.List;

/**
 * One change applied to several devices; the devices, write credentials and write versions go
 * together by position.
 */
public class SnmpConfigurationRequest {

    /**
     * Index i of devices pairs with index i of the credential and version lists, so the three
     * lists must have the same length and order.
     */
    private List<String> devices = new ArrayList<>();
    private List<String> snmpWriteCredentials = new ArrayList<>();
    private List<SnmpVersion> snmpWriteVersions = new ArrayList<>();
    private String changeConfig;
    private ConfigChange configChange;

    public List<String> getDevices() {
        return devices;
    }

    public List<String> getSnmpWriteCredentials() {
        return snmpWriteCredentials;
    }

    public List<SnmpVersion> getSnmpWriteVersions() {
        return snmpWriteVersions;
    }

    public String getChangeConfig() {
        return changeConfig;
    }

    public ConfigChange getConfigChange() {
        return configChange;
    }
}
