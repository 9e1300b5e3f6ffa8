/*
 * Runs a batch of pings. pingHosts schedules one task per host on a fresh scheduled pool,
 * staggered by the ping delay, and returns at once with a queue that each task feeds as it
 * finishes. A consumer loops on mightHaveNext and next, taking results in finishing order, while
 * the queue counts responded and timed-out hosts. cancelICMPTask ends the run by interrupting the
 * pool, and each ping tries the host once plus the configured retries.
 */
package com.e2e.stingray.core.service.icmp;

import com.e2e.stingray.common.net.NetStats;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pings hosts with ICMP echo requests (InetAddress.isReachable, which sends them when the process
 * may open raw sockets), on a pool of threads, one ping started every ping delay.
 */
public class ICMPExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ICMPExecutor.class);

    public ICMPResponseQueueInterface pingHosts(List<String> hosts, ICMPParameters parameters) {
        // A thread count below one is raised to one so the pool can be built; the threads are
        // daemons, so a pending run does not keep the JVM alive.
        ScheduledExecutorService pool = Executors.newScheduledThreadPool(Math.max(1, parameters.getNumThreads()),
                new ThreadFactoryBuilder().setNameFormat("ICMPExecutor-%d").setDaemon(true).build());
        ResponseQueue queue = new ResponseQueue(hosts.size(), parameters, pool);
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            // Host i starts at initialDelay + i * pingDelay; with SnmpService's settings (0 and 10
            // ms), the fourth host, i = 3, starts at 30 ms.
            pool.schedule(() -> queue.add(ping(host, parameters)),
                    parameters.getInitialDelay() + (long) i * parameters.getPingDelay(), TimeUnit.MILLISECONDS);
        }
        // shutdown still lets the already scheduled pings run but accepts no new tasks, so the
        // pool's threads end once the last host is done.
        pool.shutdown();
        return queue;
    }

    ICMPContext ping(String host, ICMPParameters parameters) {
        ICMPContext context;
        try {
            context = new ICMPContext(InetAddress.getByName(host));
        } catch (IOException e) {
            // A host that does not resolve does not answer; it stands at the wildcard address.
            context = new ICMPContext(new InetSocketAddress(0).getAddress());
            context.exception = e;
            return context;
        }
        int timeout = parameters.getTimeout();
        // Attempt 0 is the first ping and each further pass is a retry, so retryAttempts 1 means
        // up to two pings; an interrupt from cancelICMPTask ends the loop before the next attempt.
        for (int attempt = 0; attempt <= parameters.getRetryAttempts() && !Thread.currentThread().isInterrupted(); attempt++) {
            if (attempt > 0) {
                try {
                    // The retry interval passes before each retry, and every retry uses the retry
                    // timeout instead of the first timeout.
                    Thread.sleep(parameters.getRetryInterval());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the pool thread still sees the
                    // cancellation after the loop is left.
                    Thread.currentThread().interrupt();
                    break;
                }
                timeout = parameters.getRetryTimeout();
            }
            context.icmpTimeout = timeout;
            long start = System.nanoTime();
            try {
                if (context.getHost().isReachable(timeout)) {
                    context.reachableByIcmp = true;
                    context.icmpResponseTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                    context.exception = null;
                    break;
                }
            } catch (IOException e) {
                // A failing attempt keeps its exception and the loop goes on to the next retry, so
                // the last failure is the one kept.
                context.exception = e;
            }
        }
        logger.debug("ping {}: reachable={}", host, context.isReachableByIcmp());
        return context;
    }

    private static class ResponseQueue implements ICMPResponseQueueInterface {

        private final BlockingQueue<ICMPContext> responses = new LinkedBlockingQueue<>();
        private final NetStats netStats;
        private final AtomicInteger completed = new AtomicInteger();
        private final ScheduledExecutorService pool;
        private final long maxWait;
        private int taken;
        private volatile boolean cancelled;

        ResponseQueue(int numHosts, ICMPParameters parameters, ScheduledExecutorService pool) {
            this.netStats = new NetStats("ICMP", numHosts);
            this.pool = pool;
            int threads = Math.max(1, parameters.getNumThreads());
            // This is the longest single wait in next: the time until the last ping starts, plus
            // the longest host time for each wave of hosts the threads run in turn, plus one
            // second. With SnmpService's parameters and 25 hosts: 0 + 25 * 10 + 4500 * 3 + 1000 =
            // 14750 ms.
            this.maxWait = parameters.getInitialDelay() + (long) numHosts * parameters.getPingDelay()
                    + parameters.getMaxHostTime() * ((numHosts + threads - 1) / threads) + 1000;
        }

        /**
         * Called from pool threads. The host is counted in the stats before it is queued, so a
         * consumer that takes a context already sees it counted.
         */
        void add(ICMPContext context) {
            if (context.isReachableByIcmp()) {
                netStats.incHostsResponded();
            } else {
                netStats.incHostsTimedOut();
            }
            completed.incrementAndGet();
            responses.add(context);
        }

        @Override
        public NetStats getNetStats() {
            return netStats;
        }

        @Override
        public synchronized boolean mightHaveNext() {
            // Compares the hosts taken with the total, not with the hosts completed, so it stays
            // true while pings are still running; a next that timed out does not count as taken.
            return !cancelled && taken < netStats.getTotalHosts();
        }

        @Override
        public synchronized ICMPContext next() throws InterruptedException {
            // Both methods lock the queue object, so while one thread waits here for up to
            // maxWait, a call to mightHaveNext on another thread waits too.
            ICMPContext context = responses.poll(maxWait, TimeUnit.MILLISECONDS);
            if (context != null) {
                taken++;
            }
            return context;
        }

        @Override
        public int getCompletedICMPResponses() {
            return completed.get();
        }

        @Override
        public void cancelICMPTask() {
            // The flag is set before the pool stops, so mightHaveNext turns false at once.
            // shutdownNow interrupts running pings and drops those not yet started, so those hosts
            // never arrive.
            cancelled = true;
            pool.shutdownNow();
        }
    }
}
