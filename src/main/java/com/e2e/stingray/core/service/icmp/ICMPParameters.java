/*
 * Immutable bundle of the seven ping settings; SnmpService builds it, and ICMPExecutor reads it
 * for the pool size, the scheduling and the retry loop.
 */
package com.e2e.stingray.core.service.icmp;

/**
 * Settings of a ping run; times are in milliseconds.
 */
public class ICMPParameters {

    private final int timeout;
    private final int pingDelay;
    private final int retryTimeout;
    private final int retryInterval;
    private final int retryAttempts;
    private final int numThreads;
    private final int initialDelay;

    public ICMPParameters(int timeout, int pingDelay, int retryTimeout, int retryInterval, int retryAttempts,
            int numThreads, int initialDelay) {
        this.timeout = timeout;
        this.pingDelay = pingDelay;
        this.retryTimeout = retryTimeout;
        this.retryInterval = retryInterval;
        this.retryAttempts = retryAttempts;
        this.numThreads = numThreads;
        this.initialDelay = initialDelay;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getPingDelay() {
        return pingDelay;
    }

    public int getRetryTimeout() {
        return retryTimeout;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public int getNumThreads() {
        return numThreads;
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    /**
     * @return the longest time one host can take: the first ping and every retry
     */
    public long getMaxHostTime() {
        // The long cast keeps the product from overflowing int. With a 2000 ms timeout, one retry,
        // a 500 ms interval and a 2000 ms retry timeout: 2000 + 1 * (500 + 2000) = 4500 ms.
        return timeout + (long) retryAttempts * (retryInterval + retryTimeout);
    }
}
