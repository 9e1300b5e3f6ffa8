/*
 * Result states of SNMP checks, stored under the SNMP_STATUS key.
 */
package com.e2e.stingray.core.data.model.snmp;

public enum SnmpStatus {
    STATUS_UNKNOWN, STATUS_OK, STATUS_WARN, STATUS_ERROR, STATUS_MAC_NOT_FOUND, STATUS_MAC_DOES_NOT_MATCH
}
