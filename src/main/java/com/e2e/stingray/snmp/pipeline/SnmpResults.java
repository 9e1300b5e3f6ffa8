/*
 * Tracks SNMP discovery over a fixed number of hosts. A CountDownLatch sized to that total is
 * counted down once per host, or forced to zero, and await blocks until it reaches zero. The same
 * object carries the caller's queue of completed contexts, SNMP stats sized to the host total,
 * ICMP stats attached later, and thread-safe counters of eligible and ineligible devices.
 */
package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.common.net.NetStats;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains results of SNMP discovery
 *
 */
public class SnmpResults {
    private static final Logger logger = LoggerFactory.getLogger(SnmpResults.class);

    private final CountDownLatch snmpCountDownLatch; //Number of hosts that must be processed over SNMP
    private final BlockingQueue<SnmpContext> devicesCompletedQ;

    private final NetStats snmpStats;
    /**
     * Not final and not set in the constructor, so getIcmpStats returns null until setIcmpStats is
     * called.
     */
    private NetStats icmpStats;
    private final AtomicInteger eligibleDeviceCount;
	private final AtomicInteger ineligibleDeviceCount;
    
	public SnmpResults(BlockingQueue<SnmpContext> devicesCompletedQ, int totalHosts) {
		logger.debug("Initializing results countdown latch to: {}", totalHosts);
        // totalHosts must not be negative, or CountDownLatch throws IllegalArgumentException; with
        // zero, await returns at once and isSNMPComplete is true.
        this.snmpCountDownLatch = new CountDownLatch(totalHosts);
        this.eligibleDeviceCount = new AtomicInteger();
		this.ineligibleDeviceCount = new AtomicInteger();

        this.snmpStats = new NetStats("SNMP", totalHosts);
        this.devicesCompletedQ = devicesCompletedQ;
	}
	
	public void await() throws InterruptedException {
		logger.debug("Waiting on latch with count: {}", snmpCountDownLatch.getCount());
		// Blocks until every host has been counted down or decrementCountDownLatchToZero runs.
		this.snmpCountDownLatch.await();
	}
	
    public long getNumHosts() {
        synchronized (this) {
            return snmpCountDownLatch.getCount();
        }
    }

    /**
     * Counts down the latch by one host.
     */
    public void decrementCountDownLatch(String context) {
        synchronized (this) {
            // countDown on a latch already at zero does nothing, so extra calls beyond totalHosts
            // are harmless.
            snmpCountDownLatch.countDown();
            logger.debug("decrementCountDownLatch({}): countdown latch decremented to {}", context, snmpCountDownLatch.getCount());
        }
    }

    /**
     * Counts down the latch until it reaches zero.
     */
    public void decrementCountDownLatchToZero() {
        synchronized (this) {
            // With a count of 3, this loops three times and leaves 0, which releases every thread
            // blocked in await.
            while (snmpCountDownLatch.getCount() > 0) {
                snmpCountDownLatch.countDown();
            }
            logger.debug("decrementCountDownLatchToZero(): countdown latch decremented to zero");
        }
    }

    public boolean isSNMPComplete() {
        return snmpCountDownLatch.getCount() == 0;
    }

    public long getSnmpDownLatchCount() {
        return snmpCountDownLatch.getCount();
    }

    public NetStats getSnmpStats() {
        return snmpStats;
    }

    public NetStats getIcmpStats() {
        return icmpStats;
    }

    public BlockingQueue<SnmpContext> getDevicesCompletedQ() {
        return devicesCompletedQ;
    }

    public int incEligibleDeviceCount() {
        // Returns the count after the increment, so the first call returns 1.
        return eligibleDeviceCount.incrementAndGet();
    }

    public int getEligibleDeviceCount() {
        return eligibleDeviceCount.intValue();
    }

    public void setIcmpStats(NetStats icmpStats) {
        this.icmpStats = icmpStats;
    }

    public void refreshSnmpStatus() {
        this.snmpStats.refreshStatus();
    }

    public int incIneligibleDeviceCount() {
        return ineligibleDeviceCount.incrementAndGet();
    }

    public int getIneligibleDeviceCount() {
        return ineligibleDeviceCount.intValue();
    }
}
