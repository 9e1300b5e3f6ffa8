/*
 * Each constant carries its SNMP integer code through getValue; the codes start at 1, so each is
 * one more than ordinal().
 */
package com.e2e.stingray.core.data.model.networkinterface;

/**
 * ifOperStatus, by its SNMP value.
 */
public enum InterfaceOperStatus {
    UP(1), DOWN(2), TESTING(3), UNKNOWN(4), DORMANT(5), NOT_PRESENT(6), LOWER_LAYER_DOWN(7);

    private final int value;

    InterfaceOperStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
