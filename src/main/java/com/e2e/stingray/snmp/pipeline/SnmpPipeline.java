package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.common.util.ObjectPool;
import com.e2e.stingray.core.service.icmp.ICMPContext;
import com.e2e.stingray.snmp.SnmpRunner;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SNMP 请求处理管道。
 *
 * @param <K> the generic type
 */
public abstract class SnmpPipeline<K> {

    /** logger for SnmpPipeline. */
    private static final Logger logger = LoggerFactory.getLogger(SnmpPipeline.class);

    /** Default pipeline phases. */
    protected final List<DeviceConfig> deviceConfigs = new ArrayList<>();
    /**
     * The first device config added. Each dispatched context starts here.
     */
    protected DeviceConfig initialState;
    /**
     * Tail of the state chain; the next config added is linked as its successor.
     */
    private DeviceConfig lastConfigAdded;

    /** The snmp mutex pool. */
    private ObjectPool<Semaphore> snmpMutexPool;

    /** The snmp runner. */
    protected SnmpRunner snmpRunner;

    /** The results. */
    protected SnmpResults results;

    /** The output queue. */
    protected BlockingQueue<SnmpContext> outputQueue;

    /** The snmp dispatching service. */
    protected final ExecutorService snmpDispatchingService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setNameFormat("SnmpPipeline-%d")
            .setDaemon(true)
            .build());

    // ************************************************************************
    // Class Hierarchy Methods - Subclasses should define and optionally override
    // ************************************************************************

    /**
     * Create the instance of the SnmpRunnable that will be executed using Executor
     *
     * @param snmpContext the snmp context
     * @return the runnable
     */
    protected abstract Runnable createSnmpRunnable(ICMPContext snmpContext);

    /**
     * Main method for starting this pipeline.
     *
     * @return the results
     */
    public abstract SnmpResults execute();

    /**
     * Set input queue.
     *
     * @param inputQueue the input queue
     */
    public abstract void setInputQueue(K inputQueue);

    /**
     * Shutdown now. Terminate all currently running threads.
     */
    public void shutdownNow() {
        // The latch is released first, so waiters return even if running tasks ignore
        // interruption.
        this.results.decrementCountDownLatchToZero();
        this.snmpDispatchingService.shutdownNow();
    }

    /**
     * Initializes a SnmpResults object and a output queue which will be
     * submitted asynchronously and may be examined at any time.
     *
     * @param inputQueue an input queue
     * @param snmpRunner the snmp runner
     */
    public void initialize(final K inputQueue, final SnmpRunner snmpRunner) {
        this.setInputQueue(inputQueue);
        this.outputQueue = new LinkedBlockingDeque<>();
        // Results is sized from the input queue, and the discovery execute returns this object, so
        // initialize must run before execute.
        this.results = createSnmpResultsInstance(inputQueue, outputQueue);
        this.snmpRunner = snmpRunner;
    }

    /**
     * Create the instance that will keep track of discovery results
     *
     * @param inputQueue an input queue
     * @param outputQueue an output queue
     * @return a new SnmpResults instance
     */
    protected abstract SnmpResults createSnmpResultsInstance(K inputQueue,
                                                             BlockingQueue<SnmpContext> outputQueue);

    // ******************************
    // SNMP State Machine Methods
    // ******************************

    /**
     * Start processing.
     *
     * @param snmpContext the snmp context
     */
    public void startProcessing(SnmpContext snmpContext) {
        // The mutex is taken before the first state so two contexts for the same host do not run
        // together. processingComplete releases it.
        this.preStartProcessing(snmpContext);
        this.onEntry(snmpContext);
    }

    /**
     * Pre-starting hook
     *
     * @param snmpContext an snmpContext
     */
    private void preStartProcessing(SnmpContext snmpContext) {
        if (this.snmpMutexPool != null) {
            try {
                Semaphore mutex = getSemaphoreForHost(snmpContext.getHost());
                // Blocks while another context holds this host's semaphore. A failure is only
                // logged and processing goes on without the mutex.
                mutex.acquire();
            } catch (Exception e) {
                logger.info("Exception occurred ", e);
            }
        }
    }

    /**
     * Get a semaphore for a host IP Address from the mutex pool.
     *
     * @param host an InetAddress
     * @return a semaphore for use in protecting the same ip in the current polling cycle
     * @throws ExecutionException if the semaphore could not be obtained.
     */
    private Semaphore getSemaphoreForHost(InetAddress host) throws ExecutionException {
        return snmpMutexPool.getObject(host);
    }

    /**
     * This method walks the state machine.
     *
     * @param snmpContext an snmpContext
     */
    public void onEntry(final SnmpContext snmpContext) {
        // A missing or unmet current state is skipped by moving along the chain instead of being
        // entered.
        final DiscoveryState state = snmpContext.getCurrentState();
        if (state != null && state.isCondition(snmpContext)) {
            state.onEntry(snmpContext);
        } else {
            advanceToNextState(snmpContext);
        }
    }

    /**
     * On exit.
     *  @param snmpContext the snmp context
     */
    public void onExit(final SnmpContext snmpContext) {
        snmpContext.getCurrentState().onExit(snmpContext);
    }

    /**
     * Gets the initial state.
     *
     * @return the initial state
     */
    public DeviceConfig getInitialState() {
        return this.initialState;
    }


    /**
     * Terminal processing routine for a given device. This method completes
     * discovery.
     *
     * @param snmpContext an snmpContext
     */
    public void processingComplete(SnmpContext snmpContext) {
        logger.debug("BEGIN - processingComplete({}): discovery completed execution...",
                snmpContext.getHost());
        // The context is queued before its latch count is released, so once the latch reaches zero
        // every completed context is already in the output queue.
        this.outputQueue.add(snmpContext);

        // Exactly one latch decrement per completed context, on either branch.
        if (snmpContext.isReachableBySnmp()) {
            logger.debug("processingComplete - host({}) .. responded to SNMP", snmpContext.getHost());
            this.results.decrementCountDownLatch(snmpContext.getHost()+"(passed SNMP)");
            this.results.getSnmpStats().incHostsResponded();
        } else {
            logger.debug("processingComplete - host({}) failed to respond to SNMP", snmpContext.getHost());
            this.results.decrementCountDownLatch(snmpContext.getHost()+"(failed SNMP)");
            this.results.getSnmpStats().incHostsTimedOut();
        }

        if (this.snmpMutexPool != null) {
            try {
                Semaphore mutex = getSemaphoreForHost(snmpContext.getHost());
                // Releases the semaphore taken in preStartProcessing. This relies on the pool
                // returning the same semaphore for the same host.
                mutex.release();
            } catch (ExecutionException e) {
                logger.info("Exception occurred getting semaphore for host", e);
            }
        }

        logger.debug("END - processingComplete({})", snmpContext.getHost());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .toString();
    }


    // ************************************************************************
    // Pipeline configuration Methods
    // ************************************************************************

    /**
     * Add a pipeline phase.
     *
     * @param configuration the configuration
     */
    public void addDeviceConfig(DeviceConfig configuration) {

        // The first config becomes initialState and each later one is linked as the previous one's
        // next state, so the order of adds is the order of the chain.
        if (this.initialState == null) {
            this.initialState = configuration;
        }

        this.deviceConfigs.add(configuration);
        if (this.lastConfigAdded != null) {
            this.lastConfigAdded.setNextState(configuration);
        }
        this.lastConfigAdded = configuration;
    }

    /**
     * Gets the pipeline phases.
     *
     * @return the pipeline phases
     */
    public List<DeviceConfig> getDeviceConfigs() {
        return this.deviceConfigs;
    }

    /**
     * Advances to next state.
     *
     * @param snmpContext the snmp context
     */
    public void advanceToNextState(final SnmpContext snmpContext) {
        DiscoveryState currentState = snmpContext.getCurrentState();
        // A final state whose condition holds ends the walk with the device marked supported.
        if (currentState.isCondition(snmpContext) && currentState.isFinal()) {
            logger.debug("{} - Device marked eligible", snmpContext.getHost());
            snmpContext.setDeviceSupported(true);
            results.incEligibleDeviceCount();
            processingComplete(snmpContext);
        } else {
            logger.debug("{} device not discovered yet...", snmpContext.getHost());
            boolean matchingStateFound = false;
            // Walks forward until a state's condition holds. The current state is updated on every
            // step, so on failure the context is left on the last state tried.
            while (currentState.getNextState() != null && !matchingStateFound) {
                currentState = currentState.getNextState();
                logger.debug("Trying state: {}", currentState);
                if (currentState.isCondition(snmpContext)) {
                    matchingStateFound = true;
                    logger.debug("state condition ({}) holds true", currentState.getCond());
                }
                snmpContext.setCurrentState(currentState);
            }
            if (matchingStateFound) {
                logger.debug("Matching state found!: {}",snmpContext.getCurrentState());
                logger.debug("Entering state...");
                snmpContext.getCurrentState().onEntry(snmpContext);
            } else {
                // Only the log message differs; both paths mark the device unsupported.
                if (!snmpContext.isReachableBySnmp()) {
                    logger.debug("{} Device marked ineligible - failed SNMP", snmpContext.getHost());
                } else {
                    logger.debug("{} Device marked ineligible - supports SNMP", snmpContext.getHost());
                }
                snmpContext.setDeviceSupported(false);
                results.incIneligibleDeviceCount();
                processingComplete(snmpContext);
            }
        }
    }

    // **************************
    // Getters and Setters
    // **************************

    /**
     * Sets the snmp mutex pool.
     *
     * @param snmpMutexPool the new snmp mutex pool
     */
    public void setSnmpMutexPool(ObjectPool<Semaphore> snmpMutexPool) {
        this.snmpMutexPool = snmpMutexPool;
    }

    /**
     * Gets the input queue.
     *
     * @return the input queue
     */
    public abstract K getInputQueue();

    /**
     * Sets the snmp runner.
     *
     * @param snmpRunner the new snmp runner
     */
    public void setSnmpRunner(final SnmpRunner snmpRunner) {
        this.snmpRunner = snmpRunner;
    }

    /**
     * Gets the snmp runner.
     *
     * @return the snmp runner
     */
    public SnmpRunner getSnmpRunner() { return this.snmpRunner; }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override protected void finalize() throws Throwable {
        if (snmpDispatchingService != null )
            snmpDispatchingService.shutdownNow();
        super.finalize();
    }

    /**
     * Refresh the SNMP status of the results.
     */
    public void refreshSnmpStatus() {
        // Delegates to results, so initialize must have run first.
        this.results.refreshSnmpStatus();
    }


}
