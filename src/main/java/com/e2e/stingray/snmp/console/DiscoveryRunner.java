package com.e2e.stingray.snmp.console;

import com.e2e.stingray.common.net.IpFilterSet;
import com.e2e.stingray.common.net.NetStats;
import com.e2e.stingray.common.util.SleepUtils;
import com.e2e.stingray.core.service.icmp.ICMPExecutor;
import com.e2e.stingray.core.service.icmp.ICMPParameters;
import com.e2e.stingray.core.service.icmp.ICMPResponseQueueInterface;
import com.e2e.stingray.snmp.ProgressiveSnmpTimeoutModel;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.SnmpUtils;
import com.e2e.stingray.snmp.WalkTreeListener;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.pipeline.SnmpDiscoveryPipeline;
import com.e2e.stingray.snmp.pipeline.SnmpResults;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;

/**
 * 
 * This class runs the entire discovery process.
 * it connects to the ICMP service to fetch the list of hosts
 * to launch the discovery against.
 * 
 * 
 */
public class DiscoveryRunner {

	private static final Logger logger = LoggerFactory.getLogger(DiscoveryRunner.class);
	private static final DateTimeFormatter SNMP_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	// Minimum time in milliseconds before a discovery is considered stalled
	public static final int SNMP_TIMEOUT = Integer.getInteger("snmpDiscoveryTimeout", 90000);

	// Extra time in milliseconds added to each SNMP request when estimating the discovery duration
	public static final int SNMP_REQ_TIME = Integer.getInteger("snmpRequestTime", 2000);

	private Random ipRandomizer;

	private SnmpRunner snmpRunner;
	private SnmpDiscoveryPipeline discoveryPipeline;
	private ICMPResponseQueueInterface icmpResponseQueue;
	private boolean disableParallelism;
	private ICMPExecutor icmpExecutor;

	private boolean serializeIPs = false;

	public DiscoveryRunner setIpRandomizer(Random random) {
		this.ipRandomizer = random;
		return this;
	}

	public DiscoveryRunner setSerializeIPs(boolean serializeIPs) {
		this.serializeIPs = serializeIPs;
		return this;
	}

	public DiscoveryRunner setSnmpRunner(SnmpRunner snmpRunner) {
		this.snmpRunner = snmpRunner;
		return this;
	}

	public DiscoveryRunner setIcmpExecutor(ICMPExecutor icmpExecutor) {
		this.icmpExecutor = icmpExecutor;
		return this;
	}

	public DiscoveryRunner setDiscoveryPipeline(SnmpDiscoveryPipeline discoveryPipeline) {
		this.discoveryPipeline = discoveryPipeline;
		return this;
	}

	public DiscoveryRunner setDisableParallelism(boolean disableParallelism) {
		this.disableParallelism = disableParallelism;
		return this;
	}

	/**
	 * Accepts the base parameters and runs a discovery against the host list.
	 * returns the SnmpResults of the discovery pipeline so that execution can be tracked by caller
	 * 
	 * @param ipList
	 * @param snmpUsers
	 * @param snmpWriteUsers
	 * @param icmpParameters
	 * @return
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public SnmpResults run(List<String> ipList,
			Collection<SnmpUser> snmpUsers, Collection<SnmpUser> snmpWriteUsers,
			ICMPParameters icmpParameters)
			throws InterruptedException, IOException {

		if (icmpParameters == null) {
			throw new IllegalArgumentException("ICMP Parameters must not be null");
		}

		logger.info("2. Begin ping execution... ");

		// Randomize the host order unless serialized order is requested.
		if (!serializeIPs) {
			// Shuffles the caller's list in place, so it must be mutable. An injected Random gives
			// a repeatable order; without one, each run draws a fresh order.
			Collections.shuffle(ipList, ipRandomizer != null ? ipRandomizer : new Random());
		}

		// Caller should be able to keep a reference of this queue
		icmpResponseQueue = icmpExecutor.pingHosts(ipList, icmpParameters);

		if (disableParallelism) {
			// SNMP starts only once every host's pings have finished.
			while (icmpResponseQueue.getCompletedICMPResponses() < ipList.size()) {
				SleepUtils.sleepQuietly(100);
			}
		}

		logger.info("3. Feeding ICMP results to SNMP discovery pipeline");
		// The pipeline is bound to the queue and runner before users are set and execute starts.
		discoveryPipeline.initialize(icmpResponseQueue, snmpRunner);
		discoveryPipeline.setUsers(snmpUsers);
		discoveryPipeline.setWriteUsers(snmpWriteUsers);
		logger.info("4. Initiating SNMP discovery execution...");
		SnmpResults results = discoveryPipeline.execute();
		logger.info("5. Discovery execution initiated: returning ...");
		return results;
	}

	/**
	 * Determine a host list to work with.  The filter case here supports include/exclude filters
	 * 
	 * @param includeIps
	 * @param excludeIps
	 * @return
	 */
	public List<String> determineHostList(List<String> includeIps, List<String> excludeIps) {

		logger.info("Begin ping --- ping parameters:");
		logger.info("1. Parse ip filter");

		// Create the IPfilter instance and populate it with devices for ping job.
		IpFilterSet includes = new IpFilterSet(includeIps);
		IpFilterSet excludes = new IpFilterSet(excludeIps);

		// Hosts matched by the includes, less those matched by the excludes. The result is copied
		// into a mutable list so that run can shuffle it.
		return Lists.newArrayList(includes.getIpList(excludes));
	}

	/**
	 * This will kill an in-progress discovery.
	 * 
	 */
	public void shutdownNow() {
		logger.info("Cancelling all outstanding ICMP requests...");
		icmpResponseQueue.cancelICMPTask();

		logger.info("Cancelling all outstanding SNMP requests...");
		// Signal SNMP discovery to shutdown
		discoveryPipeline.shutdownNow();
	}

	public ICMPResponseQueueInterface getIcmpResponseQueue() {
		return icmpResponseQueue;
	}

	public SnmpRunner getSnmpRunner() {
		return snmpRunner;
	}

	// Estimates the expected discovery duration per thread and reports whether
	// it has elapsed since the last status change.
	public boolean isDiscoveryStalled(NetStats snmpStats, int snmpTimeout, int snmpRetries, 
			int numSnmpCredentials, int numDevices, boolean enableSnmp, long sshTimeout,
			long waitTime, int numThreads, long now) {
		// Worst-case time per device for one pass over every credential. If the model returns 5000
		// ms and there are 3 credentials, this is (5000 + 2000) * 3 = 21000 ms.
		long snmpRequestTime = (ProgressiveSnmpTimeoutModel.instance().getRequestTimeout(snmpRetries, snmpTimeout) + SNMP_REQ_TIME) * numSnmpCredentials;
		// Devices per thread, rounded up, so 10 devices on 4 threads gives 3. numThreads must be
		// positive.
		numDevices = (int) Math.ceil(numDevices * 1.0/numThreads);
		long enableSnmpTime = 0;
		if(enableSnmp) {
			// Enabling costs another full credential pass plus the SSH timeout and wait time per
			// device.
			enableSnmpTime = snmpRequestTime + sshTimeout + waitTime;
		}
		// The deadline is never less than SNMP_TIMEOUT after the last status change. With 3
		// devices per thread at 21000 ms, 63000 is below 90000, so 90000 is used. The product is
		// computed as a long.
		long snmpTimeoutTime = Math.max(SNMP_TIMEOUT, numDevices*(snmpRequestTime + enableSnmpTime)) + snmpStats.getStatusLastChangedTime();
		return now > snmpTimeoutTime;
	}

	/**
	 * Debug method for dumping SNMP walk tree of all the devices we are determining enablement on.
	 */
	public static void debugSnmpWalk(SnmpRunner snmpRunner, String dir, Collection<SnmpContext> devicesToWalk) {
		// A null collection walks nothing.
		if (devicesToWalk != null) {
			for (SnmpContext context : devicesToWalk) {
				debugSnmpWalk(snmpRunner, dir, context);
			}
		}
	}

	/**
	 * Debug method for dumping SNMP walk tree of a single devices
	 */
	public static void debugSnmpWalk(SnmpRunner snmpRunner, String dir, SnmpContext deviceToWalk) {
		BufferedWriter bufferedWriter = null;
		
		// dir is joined without a separator, so it must end with one. The file is opened in append
		// mode, so repeated walks of the same sysObjectID share one log.
		File log = new File(dir+SnmpUtils.getSysObjectID(deviceToWalk)+".walk.log");
		try {
			File discoveryLogDir = log.getParentFile();
			// mkdir creates only the last directory level.
			if (!discoveryLogDir.exists()) {
				discoveryLogDir.mkdir();
			}
			
			 FileWriter fileWriter = new FileWriter(log, true);
			 bufferedWriter = new BufferedWriter(fileWriter);
			
			bufferedWriter.write(SNMP_DATE_FORMATTER.format(LocalDateTime.now()) + " We are logging SNMP Walk for the host " + deviceToWalk.getHostAddress() + " begin: ");
			bufferedWriter.newLine();


		} catch (IOException e) {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (Exception e1) {
					logger.error("Can not close buffered writer correctly:", e1);
				}
			}
			// If the log cannot be opened, no walk is started.
			return;
		}
		WalkTreeListener walkTreeListener = new WalkTreeListener();
		walkTreeListener.setHostAddress(deviceToWalk.getHostAddress());
		
		// The listener receives the open writer, and this method does not close it once the walk
		// is started.
		walkTreeListener.setBufferedWriter(bufferedWriter);

		// Walks from 1.3 with the first configured user only, so the context must hold at least
		// one user.
		snmpRunner.walk(deviceToWalk.getHost(), deviceToWalk.getSnmpUsers().get(0), 
				walkTreeListener, null, new OID("1.3"));
	}

}
