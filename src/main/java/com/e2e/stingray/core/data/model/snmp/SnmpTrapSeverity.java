/*
 * Trap severities, declared from CLEARED up to CRITICAL.
 */
package com.e2e.stingray.core.data.model.snmp;

public enum SnmpTrapSeverity {
    CLEARED, INFO, WARNING, MINOR, MAJOR, CRITICAL
}
