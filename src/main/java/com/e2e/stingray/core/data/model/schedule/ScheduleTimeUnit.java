/*
 * Wraps a java.util.concurrent TimeUnit so that schedules can name their unit; only milliseconds
 * is defined.
 */
package com.e2e.stingray.core.data.model.schedule;

import java.util.concurrent.TimeUnit;

public enum ScheduleTimeUnit {
    MILLISECONDS(TimeUnit.MILLISECONDS);

    private final TimeUnit timeUnit;

    ScheduleTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }
}
