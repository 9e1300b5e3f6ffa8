/*
 * Each constant carries its SNMP integer code, returned by getValue; these codes start at 1, so
 * they do not match ordinal().
 */
package com.e2e.stingray.core.data.model.networkinterface;

/**
 * ifAdminStatus, by its SNMP value.
 */
public enum InterfaceAdminStatus {
    UP(1), DOWN(2), TESTING(3);

    private final int value;

    InterfaceAdminStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
