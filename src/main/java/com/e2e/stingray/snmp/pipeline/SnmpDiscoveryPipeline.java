/*
 * Runs SNMP discovery over hosts taken from an ICMP result queue, working on a background daemon
 * thread so that execute returns the shared SnmpResults at once. Hosts that did not answer ICMP
 * are counted as skipped and released from the results latch. Each reachable host is handed to the
 * inherited single-thread dispatching service as a SnmpDiscoveryRunner. When the request names an
 * SNMP enabler, that runner may first probe SNMP and try to switch it on over SSH, and then it
 * starts the inherited state machine at initialState. Before execute, call initialize (for results
 * and snmpRunner) and set the users and the discovery request.
 */
package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.common.util.AddressMapper;
import com.e2e.stingray.common.util.SleepUtils;
import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import com.e2e.stingray.core.data.model.changemanagement.SshChangeConfig;
import com.e2e.stingray.core.data.model.changemanagement.SshChangeRequest;
import com.e2e.stingray.core.data.model.configuration.SnmpConfiguration;
import com.e2e.stingray.core.data.model.configuration.SnmpServiceConfiguration;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.SnmpDiscoveryRequest;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.icmp.ICMPContext;
import com.e2e.stingray.core.service.icmp.ICMPResponseQueueInterface;
import com.e2e.stingray.snmp.ActiveSnmpContext;
import com.e2e.stingray.snmp.SnmpFunctorWrapper;
import com.e2e.stingray.snmp.security.SnmpCommunityUser;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpDiscoveryPipeline extends SnmpPipeline<ICMPResponseQueueInterface>{

    private static final Logger logger = LoggerFactory.getLogger(SnmpDiscoveryPipeline.class);

    /**
     * Set through initialize via setInputQueue, and read by runExecute to pull ICMP contexts.
     */
    private ICMPResponseQueueInterface inputQueue;
    private Collection<SnmpUser> users;
    private Collection<SnmpUser> writeUsers;
    /**
     * Supplies the enabler name, the SSH login, port and timeout, and the SNMP port; the runner
     * dereferences it for every host, so it must be set before execute.
     */
    private SnmpDiscoveryRequest discoveryRequest;

    public SnmpDiscoveryPipeline() {
        super();
    }
    @Override
    protected SnmpResults createSnmpResultsInstance(final ICMPResponseQueueInterface inputQueue,
                                                    final BlockingQueue<SnmpContext> outputQueue)
    {
        // The ICMP host total sizes the results; runExecute later reads it back as
        // numExpectedResponses.
        SnmpResults results = new SnmpResults(outputQueue, inputQueue.getNetStats().getTotalHosts());
        results.setIcmpStats(inputQueue.getNetStats());
        return results;
    }

    @Override
    public ICMPResponseQueueInterface getInputQueue() {
        return inputQueue;
    }

    @Override
    public void setInputQueue(ICMPResponseQueueInterface inputQueue) {
        this.inputQueue = inputQueue;
    }

    @Override
    protected Runnable createSnmpRunnable(ICMPContext icmpContext) {
        // These are the same collections that runExecute stored on the context just before
        // dispatching it.
        final Collection<SnmpUser> users =
                (Collection<SnmpUser>) icmpContext.get("users");
        final Collection<SnmpUser> writeUsers =
                (Collection<SnmpUser>) icmpContext.get("writeUsers");
        return new SnmpDiscoveryRunner(icmpContext, users, writeUsers);
    }


    public void setUsers(final Collection<SnmpUser> users) {
        this.users = users;
    }

    public void setWriteUsers(final Collection<SnmpUser> writeUsers) {
        this.writeUsers = writeUsers;
    }

    public void setDiscoveryRequest(SnmpDiscoveryRequest discoveryRequest) {
        this.discoveryRequest = discoveryRequest;
    }

    @Override
    public SnmpResults execute() {
        // The caller gets the results object back immediately and watches its latch and output
        // queue; the daemon thread does not keep the JVM alive.
        ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("SnmpDiscoveryPipeline-%d")
                .setDaemon(true)
                .build());
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                runExecute();
            }
        });
        // shutdown lets the one submitted task run to the end, then frees the thread.
        executorService.shutdown();
        return results;
    }

    private void runExecute() {
        try {
            logger.info("BEGIN discovery process - execute(users={})", users);

            // check to see if we should update address map cache
            AddressMapper.checkCacheUpdate();

            long numExpectedResponses = results.getNumHosts();
            long numResponses = 0;

            final ICMPResponseQueueInterface queue = getInputQueue();

            // A null from next() is read as ICMP giving no more answers, not as the end of a
            // normal run.
            while (queue.mightHaveNext()) {
                ICMPContext icmpContext = queue.next();
                if (icmpContext != null) {
                    if (!icmpContext.isReachableByIcmp()) {

                        logger.debug("execute - Skipping host({}) did not respond to icmp, message: {}",
                                icmpContext.getHost(),
                                icmpContext.getException() != null ? icmpContext.getException().getMessage() : "(none)");
                        results.getSnmpStats().incHostsSkipped();
                        // A skipped host never reaches processingComplete, so its latch share is
                        // released here.
                        results.decrementCountDownLatch(icmpContext.getHost() + "(failed icmp)");
                        numResponses++;
                        continue;
                    }
                    // Dispatched hosts are counted too, so the null branch releases only hosts
                    // never seen.
                    numResponses++;

                    logger.debug("Dispatching SNMP discovery request (host={})", icmpContext.getHost());
                    // Stored on the context so createSnmpRunnable can read them back by these
                    // keys.
                    icmpContext.put("users", users);
                    icmpContext.put("writeUsers", writeUsers);

                    snmpDispatchingService.submit(createSnmpRunnable(icmpContext));

                } else {
                    logger.info("No ICMP result found though results were expected." +
                            " The ICMP timeout may need to be increased. {} {}",
                            queue.getNetStats(), queue.getCompletedICMPResponses());

                    // With 10 hosts expected and 6 seen, this releases 4 more latch counts so
                    // waiters are not left blocked.
                    for (long i = numResponses; i < numExpectedResponses; i++) {
                        results.decrementCountDownLatch("skipping device");
                    }
                    break;
                }
            }

            logger.info("END discovery process - execute(users={}) ... (note: discovery may still be in progress)", users);

        } catch (Exception e) {
            logger.info("Discovery process cancelled already: Aborting attempt to submit discovery request", e);
            // Any failure drops the latch to zero so that code waiting on the results is released.
            this.results.decrementCountDownLatchToZero();
        }
    }

    /**
     * Tries each user in order and stops at the first that returns sysObjectID.0; an empty
     * collection gives false.
     */
    private boolean isSnmpEnabled(ICMPContext icmpContext, Collection<SnmpUser> users) {
        for (SnmpUser user : users) {
            SnmpFunctorWrapper snmp = new ActiveSnmpContext(icmpContext.getHost(), user, null, snmpRunner).getBinding();
            String sysObjectID = snmp.findVarAsString("sysObjectID.0");
            if (sysObjectID != null) {
                return true;
            }
         }
        return false;
    }

    private boolean enableSnmp(ICMPContext icmpContext) {
        try {
            SnmpServiceConfiguration configuration = ServiceLocator.getConfigurationService()
                    .retrieveConfiguration(SnmpServiceConfiguration.class);
            // If the named enabler is not in the configuration, the dereference below throws, the
            // catch handles it, and the method returns false.
            SnmpServiceConfiguration.SnmpEnabler snmpEnabler = configuration.getSnmpEnablers()
                    .get(discoveryRequest.getSnmpEnabler());
            String changeConfig = snmpEnabler.changeConfig;

            String ipAddress = icmpContext.getHostAddress();

            logger.debug("enable snmp for device: {}", ipAddress);

            SshChangeRequest changeRequest = new SshChangeRequest("");
            changeRequest.setSshUser(discoveryRequest.getSshUser());
            changeRequest.setPassword(discoveryRequest.getSshPassword());
            changeRequest.setPort(discoveryRequest.getSshPort());
            changeRequest.setTimeout(discoveryRequest.getSshTimeout());
            SshChangeConfig config = ServiceLocator.getChangeConfigService().retrieveChangeConfig(changeConfig);

            ConfigChange change = new ConfigChange("enableSnmpV2c", "");

            Device device = new Device(ipAddress);
            device.setData(CoreDeviceData.IP_ADDRESS, ipAddress);

            // Runs the enabler's SSH change-config commands against the device built from the host
            // address.
            config.getCommandRunner().run(changeRequest, config, change, device);

            if (BooleanUtils.isTrue(snmpEnabler.waitForSnmp)) {
                // A timeout here throws, and the catch below turns it into a false result.
                waitForSnmp(icmpContext, snmpEnabler.waitTime);
            }

            return true;
        } catch (Exception e) {
            logger.debug("could not enable snmp for device: {}", icmpContext.getHostAddress(), e);
            return false;
        }
    }

    private void waitForSnmp(ICMPContext icmpContext, int waitTime) {
        SnmpConfiguration configuration = ServiceLocator.getConfigurationService().retrieveConfiguration(SnmpConfiguration.class);
        // A port on the request takes priority over the configured SNMP port.
        int port = ObjectUtils.firstNonNull(discoveryRequest.getPort(), configuration.getPort());
        SnmpUser snmpUser = new SnmpCommunityUser("public", SnmpVersion.V2c, port);

        logger.debug("waiting for snmp...");

        // Sleeps 5 s before each probe, so a waitTime of 30 gives about six probes, and a waitTime
        // of 0 throws at once.
        LocalDateTime timeout = LocalDateTime.now().plusSeconds(waitTime);
        while (LocalDateTime.now().isBefore(timeout)) {
            SleepUtils.sleepQuietly(5000);

            SnmpFunctorWrapper snmp = new ActiveSnmpContext(icmpContext.getHost(), snmpUser, null, snmpRunner).getBinding();
            String sysObjectID = snmp.findVarAsString("sysObjectID.0");
            if (sysObjectID != null) {
                logger.debug("snmp available");
                return;
            }
        }

        throw new RuntimeException("Timed out waiting for snmp");
    }

    /**
     * Runs on the dispatching thread and carries one host through enabling checks into the state
     * machine.
     */
    private class SnmpDiscoveryRunner implements Runnable {

        private final ICMPContext icmpContext;
        private final List<SnmpUser> users;
        private final List<SnmpUser> writeUsers;

        public SnmpDiscoveryRunner(final ICMPContext icmpContext, final Collection<SnmpUser> users,
                final Collection<SnmpUser> writeUsers) {
            this.icmpContext = icmpContext;
            // Copied per host, so later changes to the pipeline's collections do not affect this
            // run.
            this.users = Lists.newArrayList(users);
            this.writeUsers = Lists.newArrayList(writeUsers);
        }

        @Override
        public void run() {
            logger.debug("Issuing SNMP request - host={}", icmpContext.getHost());

            final SnmpContext discoveryContext = new SnmpContext(icmpContext);
            try {
                // Drops any cached device info for this host under these users before probing
                // again.
                snmpRunner.clearDeviceInfo(icmpContext.getHost(), users);

                // The short-circuit runs the probes only when an enabler is named, and tries
                // enabling only when every user fails the probe.
                if (discoveryRequest.getSnmpEnabler() != null &&
                        !isSnmpEnabled(icmpContext, users) &&
                        !enableSnmp(icmpContext)) {
                    logger.debug("SNMP is not enabled for device: {}", icmpContext.getHostAddress());
                    // Finishing through processingComplete still releases this host's latch count
                    // and puts it on the output queue.
                    SnmpDiscoveryPipeline.this.processingComplete(discoveryContext);
                    return;
                }

                discoveryContext.setPipeline(SnmpDiscoveryPipeline.this);
                // initialState is the first DeviceConfig passed to addDeviceConfig.
                discoveryContext.setCurrentState(initialState);
                discoveryContext.setResponseListener(new SnmpContextPopulater());
                discoveryContext.setSnmpUsers(users);
                discoveryContext.setSnmpWriteUsersInitial(writeUsers);

                // Takes the per-host semaphore when a mutex pool is set, then enters the current
                // state or moves on to the next one.
                SnmpDiscoveryPipeline.this.startProcessing(discoveryContext);
            } catch (Throwable error) {
                // Catching Throwable makes sure the host still reaches processingComplete and is
                // counted.
                logger.error("unexpected pipeline exception", error);
                SnmpDiscoveryPipeline.this.processingComplete(discoveryContext);
            }
        }
    }
}
