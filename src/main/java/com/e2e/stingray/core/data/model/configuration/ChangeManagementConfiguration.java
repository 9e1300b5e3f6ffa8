/*
 * Change management settings, defaulting to two retries, one second between SNMP set retries and
 * 600 seconds for a transfer.
 */
package com.e2e.stingray.core.data.model.configuration;

/**
 * Settings of change management; the initialisers are the defaults.
 */
public class ChangeManagementConfiguration {

    private int retryCount = 2;
    /** Milliseconds between retries of an SNMP set. */
    private int retryInterval = 1000;
    /** Seconds allowed for a firmware transfer. */
    private int fileTransferTimeout = 600;

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public int getFileTransferTimeout() {
        return fileTransferTimeout;
    }
}
