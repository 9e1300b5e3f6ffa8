/*
 * SNMP protocol versions; V2c keeps its lower-case c, which is the name stored and parsed.
 */
package com.e2e.stingray.core.data.model.snmp;

public enum SnmpVersion {
    V1, V2c, V3
}
