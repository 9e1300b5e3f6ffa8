package com.e2e.stingray.core.data.model.snmp;

public enum SnmpStatus {
    STATUS_UNKNOWN, STATUS_OK, STATUS_WARN, STATUS_ERROR
}
