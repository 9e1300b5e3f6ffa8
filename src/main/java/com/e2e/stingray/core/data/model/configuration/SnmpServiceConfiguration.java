package com.e2e.stingray.core.data.model.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the SNMP service.
 */
public class SnmpServiceConfiguration {

    /** SNMP enablers by name. */
    private Map<String, SnmpEnabler> snmpEnablers = new HashMap<>();

    public Map<String, SnmpEnabler> getSnmpEnablers() {
        return snmpEnablers;
    }

    /**
     * How SNMP is enabled on a device: the change config to run, and whether and how many seconds
     * to wait for SNMP to answer afterwards.
     */
    public static class SnmpEnabler {
        public String changeConfig;
        public Boolean waitForSnmp;
        public int waitTime;
    }
}
