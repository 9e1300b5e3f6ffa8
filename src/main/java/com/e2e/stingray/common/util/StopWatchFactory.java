/*
 * Builds a perf4j stopwatch that logs through SLF4J, with a minimum logged duration.
 */
package com.e2e.stingray.common.util;

import org.perf4j.StopWatch;
import org.perf4j.slf4j.Slf4JStopWatch;

public class StopWatchFactory {

    /**
     * @param timeThreshold only timings of at least this many milliseconds are logged
     */
    public static StopWatch createStopWatch(String tag, long timeThreshold) {
        Slf4JStopWatch stopWatch = new Slf4JStopWatch(tag);
        // With a threshold of 500, a timing of 300 ms is not logged.
        stopWatch.setTimeThreshold(timeThreshold);
        return stopWatch;
    }
}
