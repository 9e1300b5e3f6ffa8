/*
 * Wraps Thread.sleep so callers need not handle InterruptedException.
 */
package com.e2e.stingray.common.util;

public class SleepUtils {

    /**
     * Sleeps, and on interruption returns early with the interrupt flag set again.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets callers' loops still see the interrupt after the early
            // return.
            Thread.currentThread().interrupt();
        }
    }
}
