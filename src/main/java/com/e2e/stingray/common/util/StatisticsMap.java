/*
 * Keeps a rolling window of the newest windowSize values per named series in DescriptiveStatistics
 * objects created on first use, and reports their mean.
 */
package com.e2e.stingray.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Moving statistics of named series over the last windowSize values.
 */
public class StatisticsMap {

    private final int windowSize;
    private final Map<String, DescriptiveStatistics> statistics = new ConcurrentHashMap<>();

    public StatisticsMap(int windowSize) {
        this.windowSize = windowSize;
    }

    public void addValue(String key, double value) {
        // With window 3, adding 1, 2, 3 and 4 keeps only 2, 3 and 4, so the mean is 3.
        DescriptiveStatistics stats = statistics.computeIfAbsent(key, k -> new DescriptiveStatistics(windowSize));
        // Each series object serves as its own lock, so writers and getMean never touch one window
        // at the same time.
        synchronized (stats) {
            stats.addValue(value);
        }
    }

    public Double getMean(String key) {
        DescriptiveStatistics stats = statistics.get(key);
        // A series that has never had a value gives null rather than NaN.
        if (stats == null) {
            return null;
        }
        synchronized (stats) {
            return stats.getMean();
        }
    }
}
