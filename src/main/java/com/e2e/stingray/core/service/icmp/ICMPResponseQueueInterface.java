/*
 * Lets a consumer pull ping results one by one while the run goes on, check progress and stop the
 * run early.
 */
package com.e2e.stingray.core.service.icmp;

import com.e2e.stingray.common.net.NetStats;

/**
 * The results of a ping run, in the order the hosts finish.
 */
public interface ICMPResponseQueueInterface {

    NetStats getNetStats();

    /**
     * @return false once every host has been taken or the run was cancelled
     */
    boolean mightHaveNext();

    /**
     * Waits for the next finished host.
     *
     * @return the host's result, or null when none arrives in the time the run can take
     */
    ICMPContext next() throws InterruptedException;

    /**
     * @return the number of hosts whose pings have finished
     */
    int getCompletedICMPResponses();

    /**
     * Ends the run early; results not yet taken may never arrive.
     */
    void cancelICMPTask();
}
