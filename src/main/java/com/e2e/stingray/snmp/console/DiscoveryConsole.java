/*
 * Runs a one-off SNMP discovery from the command line: args4j fills the option fields, and main
 * turns them into a pipeline, an SNMP runner, community users and ICMP parameters for a
 * DiscoveryRunner. The order in main matters: the runner must be listening and given its users
 * before discovery starts, and results are read only after await returns. Pipeline steps come from
 * the SNMP collections in the "discovery" group. Totals are logged as a fixed-width table, and bad
 * arguments print usage and examples instead.
 */
package com.e2e.stingray.snmp.console;

import com.e2e.stingray.common.net.NetStats;
import com.e2e.stingray.core.data.model.configuration.SnmpConfiguration;
import com.e2e.stingray.core.data.model.discovery.SnmpDiscoveryRequest;
import com.e2e.stingray.core.data.model.snmp.SnmpCollection;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.icmp.ICMPExecutor;
import com.e2e.stingray.core.service.icmp.ICMPParameters;
import com.e2e.stingray.core.service.snmp.SnmpCollectionService;
import com.e2e.stingray.core.service.task.TaskService;
import com.e2e.stingray.snmp.SNMP4JRunner;
import com.e2e.stingray.snmp.SnmpConstants;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.pipeline.DeviceConfig;
import com.e2e.stingray.snmp.pipeline.GenericDiscoveryState;
import com.e2e.stingray.snmp.pipeline.SnmpDiscoveryPipeline;
import com.e2e.stingray.snmp.pipeline.SnmpResults;
import com.e2e.stingray.snmp.security.SnmpCommunityUser;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.e2e.stingray.snmp.security.SnmpUserUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initiates discovery using the console args as input.
 */
public class DiscoveryConsole {

    private static final Logger logger = LoggerFactory.getLogger(DiscoveryConsole.class);
    /**
     * Shared style that toString uses to print the settings as a banner-framed block, one setting
     * per line.
     */
    public static final ConsoleToStringStyle CONSOLE_TO_STRING_STYLE = new ConsoleToStringStyle();

    /**
     * Repeating the option adds more entries, so "-ips A -ips B" yields a two-element list;
     * parsing fails if it is absent.
     */
    @Option(name = "-includeIps", aliases = "-ips", required = true,
            usage = "(required) list of include IP filters",
            metaVar = "[IP_range1 IPrange2 ...]")
    List<String> includeIps;

    /**
     * Passed with includeIps to determineHostList; it starts empty rather than null, so toString
     * lists it.
     */
    List<String> excludeIps = new ArrayList<>();

    /**
     * Passed to ICMPParameters as the ICMP thread count.
     */
    @Option(name = "-icmpThreads", aliases = "-nI",
            usage = "(optional) number of threads used for ICMP (default=10)",
            metaVar = "NUM_THREADS")
    int icmpThreads = 10;

    /**
     * Size of the fixed daemon thread pool handed to the SNMP runner in createSnmpRunner.
     */
    @Option(name = "-snmpThreads", aliases = "-nS",
            usage = "(optional) number of threads used for processing SNMP responses (default=10)",
            metaVar = "NUM_THREADS")
    int snmpThreads = 10;

    @Option(name = "-icmpTimeout", aliases = "-tI",
    		usage = "(optional) ICMP timeout in milliseconds (default=5000)",
    		metaVar = "TIMEOUT")
    int icmpTimeout = 5000;
    
    @Option(name = "-icmpPingDelay", aliases = "-pI",
    		usage = "(optional) Delay in milliseconds between ICMP pings (default=200)",
    		metaVar = "ICMP_PING_DELAY")
    int icmpPingDelay = 200;
    
    @Option(name = "-icmpRetryTimeout", aliases = "-rtI",
    		usage = "(optional) ICMP retry timeout in milliseconds (default=5000)",
    		metaVar = "ICMP_RETRY_TIMEOUT")
    int icmpRetryTimeout = 5000;
    
    @Option(name = "-icmpRetryAttempts", aliases = "-rnI",
    		usage = "(optional) Number of ICMP retry attempts (default=3)",
    		metaVar = "NUM_ICMP_RETRIES")
    int icmpRetryAttempts = 3;
    
    @Option(name = "-icmpRetryInterval", aliases = "-rdI",
    		usage = "(optional) ICMP retry interval in milliseconds (default=1000)",
    		metaVar = "ICMP_RETRY_INTERVAL")
    int icmpRetryInterval = 1000;
  
    /**
     * Copied into the SnmpConfiguration built in createSnmpRunner; the other SNMP settings there
     * come from SnmpConstants defaults.
     */
    @Option(name = "-snmpTimeout", aliases = "-tS",
    		usage = "(optional) SNMP timeout in milliseconds (default=7000)",
    		metaVar = "TIMEOUT")
    int snmpTimeout = SnmpConstants.DEFAULT_TIMEOUT;

    /**
     * This delay and sameHostRequestDispatchDelay are the two constructor arguments of
     * SNMP4JRunner.
     */
    @Option(name = "-snmpDelay", aliases = "-d",
            usage = "(optional) minimum delay between consecutive SNMP requests (default=10 ms)",
            metaVar = "DELAY")
    int requestDispatchDelay = 10;

    @Option(name = "-snmpDelaySameHost", aliases = "-ds",
            usage = "(optional) minimum delay between consecutive SNMP requests to one host (default=100 ms)",
            metaVar = "DELAY")
    int sameHostRequestDispatchDelay = 100;

    /**
     * When given, main installs a Random seeded with it as the IP randomizer, so the same seed
     * repeats the same order; when null no randomizer is set.
     */
    @Option(name = "-ipRandomizationSeed", aliases = "-rs",
            usage = "(optional) seed to use when randomizing the order of IPs during discovery",
            metaVar = "SEED")
    Long ipRandomizationSeed;

    /**
     * Passed to the runner and also decides whether toString shows the randomization seed.
     */
    @Option(name = "-serializeIPs", aliases = "-s",
            usage = "if set IPs will not be randomized during discovery (default=false)")
    boolean serializeIPs = false;

    File discoveryXml = new File("discovery.xml");

    /**
     * Each value becomes one SnmpCommunityUser on the default SNMP port; at least one is required.
     */
    @Option(name = "-community", aliases = "-c",
            usage = "sets the community string(s) to use for discovery (default=public)",
            metaVar = "COMMUNITY", required = true)
    List<String> communities;

    boolean snmpV1 = true;
    boolean snmpV2c = true;

    /**
     * Handed to DiscoveryRunner.setDisableParallelism in main.
     */
    @Option(name = "-disableParallelism", aliases = "-p",
            usage = "(optional) When set discovery only allows SNMP operations to begin once ICMP operations have completed during discovery (default=false)")
    boolean disableParallelism = false;

    @Override
    public String toString() {
        // With the console style the result starts with the short class name and a plus-sign rule,
        // then prints lines such as "+ ICMP threads : 10".
        ToStringBuilder toStringBuilder =
                new ToStringBuilder(this, CONSOLE_TO_STRING_STYLE)
                        .append("IP search space", includeIps);
        if (excludeIps != null) {
            toStringBuilder.append("excludeIps", excludeIps);
        }
        toStringBuilder
                .append("ICMP threads", icmpThreads)
                .append("ICMP timeout", icmpTimeout)
                .append("SNMP dispatcher threads", snmpThreads)
                .append("SNMP timeout", snmpTimeout)
                .append("SNMP request (any host) min delay", requestDispatchDelay)
                .append("SNMP request (same host) min delay", sameHostRequestDispatchDelay)
                .append("Community Strings", communities)
                .append("Randomize IPs", !serializeIPs);
        // The seed only affects ordering when IPs are randomized, so it is shown only then, as
        // "Not specified" when absent.
        if (!serializeIPs) {
            toStringBuilder
                    .append("IP randomization seed", ipRandomizationSeed == null ? "Not specified" : ipRandomizationSeed);
        }

        return toStringBuilder.append("SNMP v1", snmpV1 ? "enabled" : "disabled")
                .append("SNMP v2c", snmpV2c ? "enabled" : "disabled")
                .toString();
    }

    /**
     * @return the operating system info; on Windows it tells whether the JVM is 32 bit
     */
    public OperatingSystem getOSInfo() {
        // Both flags default to false, so a non-Windows host returns an object with neither set.
        OperatingSystem info = new OperatingSystem();

        String osName = System.getProperty("os.name").toLowerCase();

        // Any os.name containing "win" after lower-casing counts as Windows.
        if (osName.indexOf("win") >= 0) {
            info.setIsWindows(true);
            String sunArch = System.getProperty("sun.arch.data.model").toLowerCase();
            // A data model value without "64" (for example "32") marks the JVM as 32 bit.
            info.setIs32Bit(sunArch.indexOf("64") < 0);
        }

        return info;
    }


    // ----------------------------------------------------------------------------
    // Main
    // ----------------------------------------------------------------------------

    /**
     * Main entry point for {@link DiscoveryConsole}.
     *
     * @param args command line arguments
     * @throws InterruptedException        when interrupted
     * @throws IOException                 when the SNMP runner cannot be
     *                                     created.
     */
    public static void main(String[] args) throws InterruptedException, IOException {

        DiscoveryRunner discoveryRunner = new DiscoveryRunner();
        DiscoveryConsole discoveryConsole = new DiscoveryConsole();
        // The parser fills this instance's @Option fields in place, so defaults stay for any
        // option not given.
        CmdLineParser parser = new CmdLineParser(discoveryConsole);

        parser.setUsageWidth(160);
        try {
            parser.parseArgument(args);

            // Logging the console object calls toString, printing every effective setting before
            // work starts.
            logger.info("+ Begin discovery... \n{}", discoveryConsole);
            
            SnmpDiscoveryPipeline pipeline = createDiscoveryPipeline();

            SnmpRunner snmpRunner = createSnmpRunner(discoveryConsole);

            // Setters chain because each returns the runner, letting one statement configure it.
            discoveryRunner.setDisableParallelism(discoveryConsole.disableParallelism)
                    .setSerializeIPs(discoveryConsole.serializeIPs)
                    .setDiscoveryPipeline(pipeline)
                    .setSnmpRunner(snmpRunner)
                    .setIcmpExecutor(new ICMPExecutor());

            if (discoveryConsole.ipRandomizationSeed != null) {
                logger.info("Setting IP randomization seed ({})", discoveryConsole.ipRandomizationSeed);
                discoveryRunner.setIpRandomizer(new Random(discoveryConsole.ipRandomizationSeed));
            }

            // Raw users hold only community and port; they are given to the runner as-is, while
            // the version-expanded list from createUsers is what run receives.
            List<SnmpUser> rawUsers = createCommunities(discoveryConsole.communities);
            snmpRunner.updateUsers(rawUsers);

            logger.info("... BEGIN discovery");
            List<SnmpUser> snmpUsers = SnmpUserUtils.createUsers(rawUsers, discoveryConsole.snmpV1, discoveryConsole.snmpV2c, false);
               
            // Builds the concrete host list from the include and exclude filters before ICMP
            // parameters are set up.
            List<String> ipList = discoveryRunner.determineHostList(discoveryConsole.includeIps, discoveryConsole.excludeIps);
            
            ICMPParameters icmpParameters = new ICMPParameters(discoveryConsole.icmpTimeout, discoveryConsole.icmpPingDelay, 
            		discoveryConsole.icmpRetryTimeout, discoveryConsole.icmpRetryInterval, discoveryConsole.icmpRetryAttempts,
            		discoveryConsole.icmpThreads, 0);
            
            // The third argument is a new empty list; run returns at once with a results object
            // that fills in as discovery proceeds.
            SnmpResults results = discoveryRunner.run(ipList, snmpUsers, new ArrayList<>(), icmpParameters);

            logger.info("... Waiting for discovery to complete");
            // Blocks until discovery finishes, so the statistics read below are final.
            results.await();
            logger.info("+ Discovery complete... outputting results");

            logger.info("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            logger.info("+ Discovery results:                                                                     +");
            logger.info("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            logger.info("+           ICMP                ++            SNMP               ++  Result              +");
            logger.info("+ tried + responded + timed out ++ tried + responded + timed out ++ eligible + ineligible+");
            NetStats icmpStats = results.getIcmpStats();
            NetStats snmpStats = results.getSnmpStats();
            // The SNMP "tried" column is total hosts minus skipped hosts; for example 20 total
            // with 5 skipped prints 15.
            logger.info(String.format("+ %5d + %9d + %9d ++ %5d + %9d + %9d ++ %8d + %10d+",
                    icmpStats.getTotalHosts(), icmpStats.getHostsResponded(), icmpStats.getHostsTimedOut(),
                    snmpStats.getTotalHosts() - snmpStats.getHostsSkipped(), snmpStats.getHostsResponded(), snmpStats.getHostsTimedOut(),
                    results.getEligibleDeviceCount(), results.getIneligibleDeviceCount()));
            logger.info("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            // Exits explicitly so the JVM ends after output even if worker threads are still
            // alive.
            System.exit(0);

        } catch (CmdLineException e) {
            // Reached when parsing fails, for example when -ips or -c is missing or a number
            // cannot be parsed.
            System.err.println(e.getMessage());
            System.err.println("Usage: DiscoveryRunner -Dlog4j.configuration=file:log4j.properties [options...] arguments...");
            // print the list of available options
            parser.printUsage(System.err);

            // print option sample. This is useful some time
            System.err.println("Example discoveries:\n"
                    + "1. Single IP, single community string\n"
                    + "java -Dlog4j.configuration=file:log4j.properties -jar run_discovery.jar -ips 10.4.101.32 -c rndstring\n\n"
                    + "2. IP range\n"
                    + "java -Dlog4j.configuration=file:log4j.properties -jar run_discovery.jar -ips 10.4.101.32-33 -c rndstring\n\n"
                    + "3. Multiple IP ranges\n"
                    + "java -Dlog4j.configuration=file:log4j.properties -jar run_discovery.jar -ips 10.4.101.32-33 -ips 10.4.101.67-68 -c rndstring\n\n"
                    + "4. Multiple community strings\n"
                    + "java -Dlog4j.configuration=file:log4j.properties -jar run_discovery.jar -ips 10.4.101.32-33 -ips 10.4.101.67-68 -c public -c private\n\n"
                    + "To summarize log files run the filter_discovery_results.bat command:\n"
                    + ">filter_discovery_results.bat discovery.log");

        }
    }

    /**
     * Loads the SNMP collections in the "discovery" group and turns each into a DeviceConfig step
     * of a new pipeline with an empty discovery request.
     */
    private static SnmpDiscoveryPipeline createDiscoveryPipeline() {
        SnmpCollectionService snmpCollectionService = ServiceLocator.getSnmpCollectionService();
        Iterable<SnmpCollection> collections
                = snmpCollectionService.retrieveSnmpCollectionsByGroup("discovery");
        SnmpDiscoveryPipeline pipeline = new SnmpDiscoveryPipeline();
        pipeline.setDiscoveryRequest(new SnmpDiscoveryRequest());

        collections.forEach((c) -> {
            // Each collection is cast, so anything in the group that is not a DeviceConfig fails
            // here with ClassCastException.
            DeviceConfig deviceConfig = (DeviceConfig) c;

            // Both the SNMP operations and the post-SNMP step get this config as parent before the
            // config joins the pipeline.
            deviceConfig.getSnmpOperations().setParent(deviceConfig);
            ((GenericDiscoveryState) deviceConfig.getPostSnmpOperation()).setParent(deviceConfig);

            pipeline.addDeviceConfig(deviceConfig);
        });
        return pipeline;
    }

    /**
     * Builds one community user per string in input order, with no version set; duplicates are
     * kept.
     */
    private static List<SnmpUser> createCommunities(List<String> communities) {
        List<SnmpUser> communityUsers = new ArrayList<>();
        for (String c : communities) {
            communityUsers.add(new SnmpCommunityUser(c, SnmpConstants.DEFAULT_PORT));
        }
        return communityUsers;
    }

    /**
     * Builds and starts the SNMP runner used for all discovery requests, applying the console's
     * delays, thread count and timeout.
     */
    static SnmpRunner createSnmpRunner(DiscoveryConsole discoveryConsole) throws IOException {

    	SNMP4JRunner runner = new SNMP4JRunner(discoveryConsole.requestDispatchDelay, 
    			discoveryConsole.sameHostRequestDispatchDelay);

        SnmpConfiguration config = new SnmpConfiguration();
        config.setPort(SnmpConstants.DEFAULT_PORT);
        config.setRetryCount(SnmpConstants.DEFAULT_RETRIES);
        config.setTimeout(discoveryConsole.snmpTimeout);

        // Threads are daemon and named "DiscoveryConsole-0", "DiscoveryConsole-1" and so on, so
        // they alone do not keep the JVM running.
        runner.initialize(config,
                Executors.newFixedThreadPool(discoveryConsole.snmpThreads,
                        new ThreadFactoryBuilder().setNameFormat("DiscoveryConsole-%d").setDaemon(true).build()),
                new TaskService(),
                1000);

        // start listening for responses
        runner.listen();
        // The runner is already listening when returned, which main relies on before starting
        // discovery.
        return runner;
    }

    /**
     * Lays out ToStringBuilder output as a block framed by rules of plus signs, each field on its
     * own line starting with "+ " and written as "name : value".
     */
    private static class ConsoleToStringStyle extends ToStringStyle {

        /**
         * Needed because ToStringStyle is Serializable.
         */
        private static final long serialVersionUID = -7230240980334383643L;

        ConsoleToStringStyle() {
            setContentStart(SystemUtils.LINE_SEPARATOR + "+++++++++++++++++++++++++++++");
            setUseClassName(true);
            setUseShortClassName(true);
            setUseIdentityHashCode(false);
            setFieldSeparator(SystemUtils.LINE_SEPARATOR + "+ ");
            // Puts a separator before the first field too, so the first setting starts on its own
            // "+ " line after the opening rule.
            setFieldSeparatorAtStart(true);
            setFieldNameValueSeparator(" : ");
            setContentEnd(SystemUtils.LINE_SEPARATOR + "+++++++++++++++++++++++++++++");
        }
    }

    /**
     * Flags filled only by getOSInfo; is32Bit is set only when isWindows is true.
     */
    private class OperatingSystem {
        private boolean isWindows;
        private boolean is32Bit;

        public void setIsWindows(boolean windows) {
            this.isWindows = windows;
        }

        public void setIs32Bit(boolean is32Bit) {
            this.is32Bit = is32Bit;
        }
    }
}
