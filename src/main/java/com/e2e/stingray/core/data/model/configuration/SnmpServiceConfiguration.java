/*
 * SNMP service settings: named enablers and a list of model-number entries.
 */
package com.e2e.stingray.core.data.model.configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the SNMP service.
 */
public class SnmpServiceConfiguration {

    /** SNMP enablers by name. */
    private Map<String, SnmpEnabler> snmpEnablers = new HashMap<>();
    /** Model numbers by sysObjectID prefix, as "prefix|model number". */
    private List<String> modelNumbers;

    /**
     * There is no initialiser, so this is null when not configured.
     */
    public List<String> getModelNumbers() {
        return modelNumbers;
    }

    /**
     * The map starts empty and is returned live.
     */
    public Map<String, SnmpEnabler> getSnmpEnablers() {
        return snmpEnablers;
    }

    /**
     * How SNMP is enabled on a device: the change config to run, and whether and how many seconds
     * to wait for SNMP to answer afterwards.
     */
    public static class SnmpEnabler {
        /**
         * Public fields with no defaults, except waitTime, which is 0 unless configured.
         */
        public String changeConfig;
        public Boolean waitForSnmp;
        public int waitTime;
    }
}
