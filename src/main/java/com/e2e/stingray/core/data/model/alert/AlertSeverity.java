/*
 * Maps trap severities onto alert severities.
 */
package com.e2e.stingray.core.data.model.alert;

import com.e2e.stingray.core.data.model.snmp.SnmpTrapSeverity;

public enum AlertSeverity {
    NORMAL, INFO, WARNING, MINOR, MAJOR, CRITICAL;

    /**
     * A cleared trap is NORMAL; the others keep their name.
     */
    public static AlertSeverity from(SnmpTrapSeverity severity) {
        // A null severity fails at name(). A trap severity with no constant of the same name makes
        // valueOf throw IllegalArgumentException.
        return severity == SnmpTrapSeverity.CLEARED ? NORMAL : valueOf(severity.name());
    }
}
