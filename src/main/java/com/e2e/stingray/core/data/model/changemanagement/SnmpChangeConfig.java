/*
 * Maps data names to the SNMP data a change may set.
 */
package com.e2e.stingray.core.data.model.changemanagement;

import java.util.HashMap;
import java.util.Map;

/**
 * A named change applied with SNMP sets: the device data it may change, by name.
 */
public class SnmpChangeConfig {

    private Map<String, SnmpConfigData> data = new HashMap<>();

    /**
     * @return the data of that name, null when the config has none
     */
    public SnmpConfigData getConfigData(String name) {
        // An unlisted name gives null, so callers must check for it.
        return data.get(name);
    }
}
