/*
 * Stores the last value and time of each named series and derives a change or a per-second rate
 * from it when the next sample arrives. Both methods share one map, so calling both on the same
 * series name moves the same baseline.
 */
package com.e2e.stingray.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last sample of each named series and compares the next sample with it.
 */
public class RateCalculator {

    /**
     * Each array holds {value, time in milliseconds}, with the time stored as a double.
     */
    private final Map<String, double[]> lastSamples = new ConcurrentHashMap<>();

    /**
     * @return the change per second since the last sample of the series, null for its first sample
     *         or when no time has passed
     */
    public Double getRate(String seriesName, double nextValue, long currentTimeInMillis) {
        // put stores the new sample before the check. A sample with an equal or earlier time
        // therefore still becomes the next baseline.
        double[] last = lastSamples.put(seriesName, new double[] {nextValue, currentTimeInMillis});
        if (last == null || currentTimeInMillis <= last[1]) {
            return null;
        }
        // For example, 100 at time 1000 followed by 400 at time 4000 gives 300 * 1000 / 3000 = 100
        // per second.
        return (nextValue - last[0]) * 1000d / (currentTimeInMillis - last[1]);
    }

    /**
     * @return the change since the last sample of the series, null for its first sample
     */
    public Double getDiff(String seriesName, double nextValue, long currentTimeInMillis) {
        double[] last = lastSamples.put(seriesName, new double[] {nextValue, currentTimeInMillis});
        return last == null ? null : nextValue - last[0];
    }
}
