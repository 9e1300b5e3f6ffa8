package com.e2e.stingray.snmp;

import com.e2e.stingray.core.data.model.schedule.ScheduleTimeUnit;
import com.e2e.stingray.core.service.task.TaskService;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.pipeline.SnmpPipeline;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TimeoutModel;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.mp.PduHandleCallback;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;

/**
 * Manages SNMP communication with external devices. This also tracks the last time we queried a
 * particular device/host. The logic also throttles outgoing SNMP requests.
 */
public class ThrottledSnmp extends Snmp {

    private static final Logger logger = LoggerFactory.getLogger(ThrottledSnmp.class);

    /**
     * Time slot reserved for the latest request to any host, in epoch msec. It starts at 0, so the
     * first request is never delayed.
     */
    private final AtomicLong                    lastRequestScheduledTime;
    private       int                           snmpRequestDispatchDelay;
    private       int                           sameHostRequestDelay;
    /**
     * Holds each host's last scheduled send time, which may lie in the future. Entries expire 15
     * minutes after being written, so a sameHostRequestDelay longer than that no longer holds a
     * host back.
     */
    private final Cache<Address, Long>          mostRecentRequestScheduledTimeByHost = CacheBuilder.newBuilder()
            .expireAfterWrite(15, TimeUnit.MINUTES).build();
    private final int                           timeout;
    private       TaskService taskService;
    ThrottledTransportMapping transportMapping;
    /**
     * Sends hold the read lock and may run concurrently. Only swapping the transport mapping takes
     * the write lock.
     */
    private final ReentrantReadWriteLock        lock                                 = new ReentrantReadWriteLock();
    private       MPv3                          mpv3;
    private SnmpPipeline<?> snmpPipeline;


    /**
     * @param snmpRequestDispatchDelay minimum msec to wait between scheduling requests in order to avoid flooding the
     *                                 network
     * @param sameHostRequestDelay minimum msec to wait between scheduling requests to the same host
     * @throws IOException if the transport mapping cannot be created
     */
    public ThrottledSnmp(final MessageDispatcher messageDispatcher, final TaskService taskService,
            final int snmpRequestDispatchDelay, final int sameHostRequestDelay, final TimeoutModel timeoutModel,
            final int timeout)
            throws IOException {
        super(messageDispatcher);
        this.taskService = taskService;
        //use the given timeout model instead of the default timeout mechanism
        setTimeoutModel(timeoutModel);
        // Must be assigned before initTransportMapping, which builds the mapping with this
        // timeout.
        this.timeout = timeout;
        initTransportMapping();
        this.snmpRequestDispatchDelay = snmpRequestDispatchDelay;
        this.sameHostRequestDelay = sameHostRequestDelay;
        this.lastRequestScheduledTime = new AtomicLong(0);
    }

    private void initTransportMapping()
            throws IOException {
        // Does nothing on the first call from the constructor, because transportMapping is still
        // null then.
        closeTransportMapping();
        //use ThrottledTransportMapping instead of the default DefaultUdpTransportMapping
        transportMapping = createTransportMapping();
        super.addTransportMapping(transportMapping);
    }

    /**
     * create new transport mapping object when the socket is closed
     */
    void reinitTransportMapping()
            throws IOException {
        // A held read lock cannot be upgraded, so the calling send's own read holds are released
        // for the swap and taken again after it. tryLock never waits: re-initialization is
        // skipped whenever another send or another re-initialization holds the lock.
        final int readHolds = lock.getReadHoldCount();
        for (int i = 0; i < readHolds; i++) {
            lock.readLock().unlock();
        }
        try {
            if (lock.writeLock().tryLock()) {
                try {
                    logger.warn("Socket is closed, re-initializing (closed=" + transportMapping.isClosed() + " bound="
                            + transportMapping.isBound() + " connected=" + transportMapping.isConnected() + " listening="
                            + transportMapping.isListening() + ")");
                    initTransportMapping();
                } finally {
                    lock.writeLock().unlock();
                }
            }
        } finally {
            for (int i = 0; i < readHolds; i++) {
                lock.readLock().lock();
            }
        }
    }

    /**
     * Unregisters the mapping before closing it. Close failures are logged, not thrown.
     */
    void closeTransportMapping() {
        if (transportMapping != null) {
            removeTransportMapping(transportMapping);
            try {
                transportMapping.close();
            } catch (Exception e) {
                logger.warn("An exception occurred while closing transport mapping", e);
            }
        }
    }

    ThrottledTransportMapping createTransportMapping()
            throws IOException {
        ThrottledTransportMapping transportMapping = new ThrottledTransportMapping(timeout);
        // A failed listen() is only logged. The mapping is still returned and registered.
        if (!transportMapping.isListening()) {
            try {
                logger.info("Transport mapping is not listening, calling listen()");
                transportMapping.listen();
            } catch (final IOException e) {
                logger.warn("Could not listen on " + transportMapping.getListenAddress());
            }
        }
        return transportMapping;
    }

    /**
     * The transport argument is ignored. The throttling delay is reserved here, at scheduling
     * time, so slots are handed out in the order of send calls, not the order the tasks run.
     */
    @Override
    public void send(final PDU pdu, final Target target, final TransportMapping transport,
            final Object userHandle, final ResponseListener listener)
            throws IOException {
        final long delayBeforeRequest = getDelayBeforeRequest(target.getAddress());
        logger.debug("schedule async SNMP request to {} after {} msec (PDU: {}, Target: {})", target.getAddress(),
                delayBeforeRequest, pdu.getVariableBindings(), target);
        Runnable task = createSendTask(pdu, target, userHandle, listener);
        taskService.scheduleOnce(task, delayBeforeRequest, ScheduleTimeUnit.MILLISECONDS);
    }

    Runnable createSendTask(final PDU pdu, final Target target, final Object userHandle,
            final ResponseListener listener) {
        return () -> {
            try {
                sendImpl(pdu, target, userHandle, listener);

                // Only reached when sendImpl returned normally.
                if (userHandle instanceof SnmpContext) {
                    ((SnmpContext) userHandle).requestSent();
                }
            } catch (Throwable e) {
                logger.error("Exception while running scheduled ThrottledSnmp task", e);
                // Any failure ends the pipeline processing for this context. The cast assumes
                // userHandle is an SnmpContext whenever a pipeline is set.
                if (snmpPipeline != null) {
                    // to prevent snmp pipeline job from hanging forever
                    snmpPipeline.processingComplete((SnmpContext) userHandle);
                }
            }
        };
    }

    void sendImpl(final PDU pdu, final Target target, final Object userHandle,
            final ResponseListener listener)
            throws IOException {
        // note that this runs on the TaskService thread
        lock.readLock().lock();
        try {
            logger.debug("... send async SNMP request to {} (PDU: {}, Target: {})", target.getAddress(),
                    pdu.getVariableBindings(), target);
            // Always uses the current transportMapping, read under the read lock, so it cannot be
            // swapped in the middle of a send.
            super
                    .send(pdu, target, transportMapping, userHandle, listener);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ResponseEvent send(final PDU pdu, final Target target)
            throws IOException {
        // The transport argument is ignored by the overload anyway.
        return send(pdu, target, null);
    }

    @Override
    public ResponseEvent send(final PDU pdu, final Target target, final TransportMapping transport)
            throws IOException {
        try {
            final long delayBeforeRequest = getDelayBeforeRequest(target.getAddress());
            logger.debug("Send sync SNMP request to {} after delay {} ms (PDU: {}, target: {})", target.getAddress(),
                    delayBeforeRequest, pdu.getVariableBindings(), target);
            // Blocks the calling thread for the whole throttling delay.
            Thread.sleep(delayBeforeRequest);
            lock.readLock().lock();
            try {
                return super.send(pdu, target, transportMapping);
            } finally {
                lock.readLock().unlock();
            }
        } catch (InterruptedException e) {
            // The delay slot stays reserved, the interrupt status is restored, and the caller gets
            // null instead of a response.
            logger.warn("Exception thrown while attempting to delay SNMP request", e);
            Thread.currentThread().interrupt();
            return null;
        }
    }

    boolean isSocketClosed(IOException e) {
        // the socket state alone is not always reliable, so the exception message is checked too
        return transportMapping.isClosed() || "Socket is closed".equals(e.getMessage())
                || "Socket closed".equals(e.getMessage());
    }

    @Override
    protected PduHandle sendMessage(final PDU pdu, final Target target, final TransportMapping transport,
            final PduHandleCallback pduHandleCallback)
            throws IOException {
        // Retries once after re-initializing. The retry happens even when reinitTransportMapping
        // skipped its work.
        try {
            return lockAndSendMessage(pdu, target, pduHandleCallback);
        } catch (IOException e) {
            if (isSocketClosed(e)) {
                reinitTransportMapping();
                // re-try
                try {
                    return lockAndSendMessage(pdu, target, pduHandleCallback);
                } catch (IOException ex) {
                    // The retry's exception replaces the original one, so it is the one logged and
                    // thrown.
                    e = ex;
                }
            }
            logger.info(
                    "Exception while sending data to socket (closed=" + transportMapping.isClosed() + " bound="
                            + transportMapping.isBound() + " connected=" + transportMapping.isConnected()
                            + " listening="
                            + transportMapping.isListening() + " message=" + e.getMessage() + ")");
            throw e;
        }
    }

    private PduHandle lockAndSendMessage(final PDU pdu, final Target target, final PduHandleCallback pduHandleCallback)
            throws IOException {
        lock.readLock().lock();
        try {
            return super
                    .sendMessage(pdu, target, transportMapping, pduHandleCallback);
        } finally {
            lock.readLock().unlock();
        }
    }


    /**
     * Set the minimum msec to wait between scheduling requests in order to avoid flooding the network
     */
    public void setSnmpRequestDispatchDelay(final int snmpRequestDispatchDelay) {
        this.snmpRequestDispatchDelay = snmpRequestDispatchDelay;
    }

    /**
     * @return the minimum msec to wait between scheduling requests in order to avoid flooding the network
     */
    public int getSnmpRequestDispatchDelay() {
        return this.snmpRequestDispatchDelay;
    }

    /**
     * @return the minimum msec to wait between scheduling requests to the same host
     */
    public int getSameHostRequestDelay() {
        return this.sameHostRequestDelay;
    }

    /**
     * Set the minimum msec to wait between scheduling requests to the same host
     */
    public void setSameHostRequestDelay(final int sameHostRequestDelay) {
        this.sameHostRequestDelay = sameHostRequestDelay;
    }

    /**
     * Synchronized so the read, compute and write of both timestamps happen atomically across
     * callers.
     */
    synchronized long getDelayBeforeRequest(final Address target) {
        final long currentTime = System.currentTimeMillis();
        final long timeOfLastReqToAnyHost = this.lastRequestScheduledTime.get();
        final Long timeOfLastReqToThisHost = this.mostRecentRequestScheduledTimeByHost.getIfPresent(target);
        long nextScheduledTime;
        final long delay;

        // Example with snmpRequestDispatchDelay 100 and sameHostRequestDelay 1000: this host was
        // last scheduled at 1000, any host at 1500, and now is 1600. Since 600 < 1000, next is
        // max(2000, 1600) = 2000 and the delay is 400.
        if (timeOfLastReqToThisHost != null && ((currentTime - timeOfLastReqToThisHost) < this.sameHostRequestDelay)) {
            // we have queried this target recently
            final long minNextScheduledTime = timeOfLastReqToAnyHost + this.snmpRequestDispatchDelay;
            // our next opportunity to query this target is sameHostRequestDelay msec after the last time we queried
            // this target:
            nextScheduledTime = timeOfLastReqToThisHost + this.sameHostRequestDelay;
            if (nextScheduledTime < minNextScheduledTime) {
                // but we must wait at least snmpRequestDispatchDelay msec after scheduling the LAST request for ANY host
                // so we use that because it is the later time:
                nextScheduledTime = minNextScheduledTime;
            }
            delay = nextScheduledTime - currentTime;
            // The global slot advances only to minNextScheduledTime (1600 in the example), not to
            // this host's later time. Other hosts may therefore be scheduled before this request
            // runs.
            this.lastRequestScheduledTime.set(minNextScheduledTime);
        } else {
            // we haven't queried this target recently (or we have never queried this target)
            final long timeElapsedSinceLastReqToAnyHost = currentTime - timeOfLastReqToAnyHost;
            // Example: the last request was at 1500, now is 1550, and the dispatch delay is 100.
            // This gives next 1600 and a delay of 50.
            if (timeElapsedSinceLastReqToAnyHost < this.snmpRequestDispatchDelay) {
                nextScheduledTime = timeOfLastReqToAnyHost + this.snmpRequestDispatchDelay;
                delay = nextScheduledTime - currentTime;
                this.lastRequestScheduledTime.set(nextScheduledTime);
            } else {
                // we can send the request right now if we wait long enough after our last request
                delay = 0;
                nextScheduledTime = currentTime;
                this.lastRequestScheduledTime.set(nextScheduledTime);
            }
        }

        // track the most recent scheduling time by host so that we can make sure we do not flood any host
        this.mostRecentRequestScheduledTimeByHost.put(target, nextScheduledTime);
        // Never negative, because each branch picks a time at or after currentTime.
        return delay;
    }

    void setMpv3(MPv3 mpv3) {
        this.mpv3 = mpv3;
    }

    void clearDeviceInfo(Address address) {
        // Does nothing unless setMpv3 was called.
        if (mpv3 != null) {
            // this is how we clear SNMPv3 session info for devices.
            final OctetString engineId = mpv3.removeEngineID(address);
            final USM usm = (USM) mpv3.getSecurityModel(SecurityModel.SECURITY_MODEL_USM);
            // Engine time can only be removed when an engine ID was cached for the address.
            if (engineId != null && usm != null) {
                usm.removeEngineTime(engineId);
            }
        }
    }

    void setSnmpPipeline(SnmpPipeline<?> snmpPipeline) {
        this.snmpPipeline = snmpPipeline;
    }
}
