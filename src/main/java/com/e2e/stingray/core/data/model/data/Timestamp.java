/*
 * Wraps a millisecond epoch time, created from a given value or from the current clock.
 */
package com.e2e.stingray.core.data.model.data;

import java.time.Instant;

/**
 * A point in time, in milliseconds since the epoch.
 */
public class Timestamp {

    private long time;

    /**
     * The no-argument form leaves time at 0, the epoch itself.
     */
    public Timestamp() {
    }

    public Timestamp(long time) {
        this.time = time;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public long asEpochMillis() {
        return time;
    }

    @Override
    public String toString() {
        // Instant prints ISO-8601 text in UTC.
        return Instant.ofEpochMilli(time).toString();
    }
}
