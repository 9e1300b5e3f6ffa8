/*
 * Tallies the outcome of each host for one protocol during a run. Atomic counters let many worker
 * threads increment at once. Every increment also stamps statusLastChangedTime through
 * refreshStatus, so a watcher can tell how long ago the run last made progress. The three counters
 * are independent: nothing here checks their sum against totalHosts.
 */
package com.e2e.stingray.common.net;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Counts of the hosts of one protocol (ICMP, SNMP) in a run, and the time of the last change.
 */
public class NetStats {

    private final String name;
    private final int totalHosts;
    private final AtomicInteger hostsResponded = new AtomicInteger();
    private final AtomicInteger hostsTimedOut = new AtomicInteger();
    private final AtomicInteger hostsSkipped = new AtomicInteger();
    /**
     * The field is volatile so that threads reading the stamp see the latest write. It starts at
     * construction time, so a run that never progresses is measured from creation.
     */
    private volatile long statusLastChangedTime = System.currentTimeMillis();

    public NetStats(String name, int totalHosts) {
        this.name = name;
        this.totalHosts = totalHosts;
    }

    public int getTotalHosts() {
        return totalHosts;
    }

    public int getHostsResponded() {
        return hostsResponded.get();
    }

    public int getHostsTimedOut() {
        return hostsTimedOut.get();
    }

    public int getHostsSkipped() {
        return hostsSkipped.get();
    }

    public void incHostsResponded() {
        hostsResponded.incrementAndGet();
        refreshStatus();
    }

    public void incHostsTimedOut() {
        hostsTimedOut.incrementAndGet();
        refreshStatus();
    }

    public void incHostsSkipped() {
        hostsSkipped.incrementAndGet();
        refreshStatus();
    }

    /**
     * Records that the run made progress now.
     */
    public void refreshStatus() {
        // Callers can invoke this directly to mark progress without counting a host.
        statusLastChangedTime = System.currentTimeMillis();
    }

    public long getStatusLastChangedTime() {
        return statusLastChangedTime;
    }

    @Override
    public String toString() {
        // The AtomicIntegers print through their own toString, which shows their current values.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("name", name)
                .append("total", totalHosts).append("responded", hostsResponded).append("timedOut", hostsTimedOut)
                .append("skipped", hostsSkipped).toString();
    }
}
