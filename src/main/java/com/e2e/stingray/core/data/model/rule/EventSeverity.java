/*
 * Event severities, convertible from AlertSeverity by matching constant names.
 */
package com.e2e.stingray.core.data.model.rule;

import com.e2e.stingray.core.data.model.alert.AlertSeverity;

public enum EventSeverity {
    NORMAL, INFO, WARNING, MINOR, MAJOR, CRITICAL;

    public static EventSeverity from(AlertSeverity severity) {
        // Throws IllegalArgumentException when the alert severity has no constant of the same
        // name.
        return valueOf(severity.name());
    }
}
