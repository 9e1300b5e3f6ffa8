/*
 * Implements SnmpRunner on top of a ThrottledSnmp session built by ThrottledSnmpFactory.
 * initialize must run first: it creates the session, the PDU factory and the shared TreeUtils and
 * TableUtils helpers, and only addCommandResponder and listen check that it has run. Each request
 * method turns an SnmpUser and an address into a Target through createTarget, which reads port,
 * retries and timeout from the stored SnmpConfiguration. It then builds a PDU of empty bindings
 * through createPDU and hands it to the session, either synchronously or with a listener.
 * updateConfiguration and close act on the session and on the dispatcher executor that was passed
 * into initialize.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.common.util.AddressMapper;
import com.e2e.stingray.core.data.model.configuration.SnmpConfiguration;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.core.service.task.TaskService;
import com.e2e.stingray.snmp.pipeline.SnmpPipeline;
import com.e2e.stingray.snmp.security.SnmpSecureUser;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponder;
import org.snmp4j.PDU;
import org.snmp4j.SecureTarget;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableListener;
import org.snmp4j.util.TableUtils;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

public class SNMP4JRunner implements SnmpRunner {
	private static final Logger logger = LoggerFactory.getLogger(SNMP4JRunner.class);

	/**
	 * Null until initialize; createTarget reads port, retries and timeout from it on every
	 * request, and updateConfiguration replaces it.
	 */
	private SnmpConfiguration config;

	/**
	 * Null until initialize succeeds; every request, responder, pipeline and delay setting goes
	 * through this session.
	 */
	private ThrottledSnmp snmp;

	private final ThrottledSnmpFactory snmpFactory;

	/**
	 * Only assigned in initialize; createPDU and every TableUtils built here use it.
	 */
	private PDUFactory pduFactory;

	/**
	 * Built once in initialize and shared by both walk overloads.
	 */
	private TreeUtils treeWalker;

	/**
	 * Shared by the table calls without row or column limits; calls with limits build their own
	 * TableUtils so this one keeps its settings.
	 */
	private TableUtils tableRetriever;

	/**
	 * Passed to the session factory; updateConfiguration resizes it and close shuts it down.
	 */
	private ExecutorService dispatcherExecutorService;

	private boolean initialized = false;

	private SnmpPipeline<?> snmpPipeline;

	/**
	 * Only the starting value given to createSnmp; afterwards the getter and setter read and write
	 * the session's value instead of this field.
	 */
	private final int snmpRequestDispatchDelay;

	private final int sameHostRequestDelay;

	public SNMP4JRunner() {
		this(SnmpConstants.DEFAULT_SNMP_REQUEST_DISPATCH_DELAY, SnmpConstants.DEFAULT_SAME_HOST_REQUEST_DELAY);
	}

	/**
	 * Stores the delays only; no session or socket exists until initialize.
	 */
	public SNMP4JRunner(int snmpRequestDispatchDelay, int sameHostRequestDelay) {
		this.snmpRequestDispatchDelay = snmpRequestDispatchDelay;
		this.snmpFactory = new ThrottledSnmpFactory();
		this.sameHostRequestDelay = sameHostRequestDelay;
	}

	/**
	 * Creates the throttled snmp session and the table and tree helpers. Only the first call that succeeds has an effect.
	 */
	@Override
	public void initialize(SnmpConfiguration config, ExecutorService dispatcherExecutorService, TaskService taskService,
			int timeout) throws IOException {
		if (!this.initialized) {
			this.config = config;
			this.dispatcherExecutorService = dispatcherExecutorService;
			this.snmp = snmpFactory.createSnmp(dispatcherExecutorService, taskService, snmpRequestDispatchDelay,
					sameHostRequestDelay, timeout);
			// Set once the session exists, so if createSnmp throws, a later initialize call tries
			// again.
			initialized = true;

			// A GET factory; for each target it creates the PDU that createPDU fills, so every
			// request starts from it.
			if (pduFactory == null) {
				pduFactory = new DefaultPDUFactory(PDU.GET);
			}
			// Both helpers send through the same session as the direct calls.
			this.treeWalker = new TreeUtils(snmp, pduFactory);
			this.tableRetriever = new TableUtils(snmp, pduFactory);
		}
	}

	@Override
	public void addCommandResponder(CommandResponder commandResponder) {
		checkInitialized("Snmp runner must be initialized before attempting to add a command responder");
		this.snmp.addCommandResponder(commandResponder);
	}

	/**
	 * Throws IllegalStateException with the given message until initialize has succeeded.
	 */
	private void checkInitialized(String initializationError) {
		if (!initialized) {
			throw new IllegalStateException(initializationError);
		}
	}

	@Override
	public void listen() throws IOException {
		checkInitialized("SnmpRunner must be initialized before calling listen");
		snmp.listen();
	}

	@Override
	public void updateUsers(SnmpUser... credentials) throws IOException {
		// The table is cleared before users are added, so each call replaces the whole set; users
		// that are not SnmpSecureUser are skipped, and no arguments leave the table empty.
		USM usm = snmp.getUSM();
		usm.getUserTable().clear();
		for (SnmpUser user : credentials) {
			if (user instanceof SnmpSecureUser) {
				SnmpSecureUser credential = (SnmpSecureUser) user;
				usm.updateUser(new UsmUserEntry(credential.getUserName(),
						new UsmUser(credential.getUserName(), credential.getAuthenticationProtocolOid(),
								credential.getAuthPassPhrase(), credential.getPrivacyProtocolOid(),
								credential.getPrivPassPhrase())));
			}
		}
	}

	@Override
	public void updateUsers(List<SnmpUser> credentials) throws IOException {
		// Copies the list into an array and delegates; a null list throws NullPointerException.
		updateUsers(credentials.toArray(new SnmpUser[credentials.size()]));
	}

	@Override
	public ResponseEvent set(InetAddress ip, SnmpUser user, OID oid, Variable variable) throws IOException {
		Target target = createTarget(user, ip);
		// createPDU adds one binding for oid with a null value, which the next line replaces with
		// the value to set.
		PDU pdu = createPDU(target, oid);
		pdu.get(0).setVariable(variable);
		return snmp.set(pdu, target);
	}

	@Override
	public ResponseEvent set(InetAddress ip, SnmpUser user, OID oid, String value) throws IOException {
		// String and byte[] values both become an OctetString, int an Integer32 and InetAddress an
		// IpAddress, and all go through the Variable form.
		return set(ip, user, oid, new OctetString(value));
	}

	@Override
	public ResponseEvent set(InetAddress ip, SnmpUser user, OID oid, byte[] value) throws IOException {
		return set(ip, user, oid, new OctetString(value));
	}

	@Override
	public ResponseEvent set(InetAddress ip, SnmpUser user, OID oid, int value) throws IOException {
		return set(ip, user, oid, new Integer32(value));
	}

	@Override
	public ResponseEvent set(InetAddress ip, SnmpUser user, OID oid, InetAddress value) throws IOException {
		return set(ip, user, oid, new IpAddress(value));
	}

	/**
	 * An asynchronous get. The response(s) will be delivered to the provided
	 * ResponseListener together with the given user handle.
	 *
	 * @param ip
	 *            Destination InetAddress
	 * @param user
	 * @param listener
	 * @param oids
	 * @throws IOException
	 */
	@Override
	public void get(InetAddress ip, SnmpUser user, ResponseListener listener, Object userHandle, OID... oids)
			throws IOException {
		// Returns once the request is handed to the session; the listener gets the response along
		// with userHandle.
		Target target = createTarget(user, ip);
		PDU pdu = createPDU(target, oids);
		snmp.get(pdu, target, userHandle, listener);
	}

	@Override
	public ResponseEvent get(InetAddress ip, SnmpUser user, OID... oids) throws IOException {
		// Blocks until the session returns the ResponseEvent.
		Target target = createTarget(user, ip);
		return snmp.get(createPDU(target, oids), target);
	}

	@Override
	public void getNext(InetAddress ip, SnmpUser user, ResponseListener listener, Object userHandle, OID... oids)
			throws IOException {
		Target target = createTarget(user, ip);
		PDU pdu = createPDU(target, oids);
		snmp.getNext(pdu, target, userHandle, listener);
	}

	@Override
	public ResponseEvent getNext(InetAddress ip, SnmpUser user, OID... oids) throws IOException {
		Target target = createTarget(user, ip);
		return snmp.getNext(createPDU(target, oids), target);
	}

	@Override
	public void getBulk(InetAddress ip, SnmpUser user, int maxRepetitions, int nonRepeaters, ResponseListener listener,
			Object userHandle, OID... oids) throws IOException {
		Target target = createTarget(user, ip);
		PDU pdu = createPDU(target, oids);

		// Only the bulk forms set these two fields, and they are passed on as given.
		pdu.setMaxRepetitions(maxRepetitions);
		pdu.setNonRepeaters(nonRepeaters);

		snmp.getBulk(pdu, target, userHandle, listener);
	}

	@Override
	public ResponseEvent getBulk(InetAddress ip, SnmpUser user, int maxRepetitions, int nonRepeaters, OID... oids)
			throws IOException {
		Target target = createTarget(user, ip);
		PDU pdu = createPDU(target, oids);

		pdu.setMaxRepetitions(maxRepetitions);
		pdu.setNonRepeaters(nonRepeaters);

		return snmp.getBulk(pdu, target);
	}

	@Override
	public void walk(InetAddress ip, SnmpUser user, TreeListener listener, Object userHandle, OID rootOid) {
		// Asynchronous walk under rootOid using the shared treeWalker; events go to the listener
		// with userHandle.
		treeWalker.getSubtree(createTarget(user, ip), rootOid, userHandle, listener);
	}

	@Override
	public List<TreeEvent> walk(InetAddress ip, SnmpUser user, OID rootOid) {
		// Synchronous walk; returns the events gathered by the shared treeWalker.
		return treeWalker.getSubtree(createTarget(user, ip), rootOid);
	}

	@Override
	public void getTable(InetAddress ip, SnmpUser user, TableListener listener, Object userHandle, OID lowerBoundIndex,
			OID upperBoundIndex, OID... columnOIDs) {
		// Uses the shared tableRetriever; the shorter overloads reach this with null bounds.
		tableRetriever.getTable(createTarget(user, ip), columnOIDs, listener, userHandle, lowerBoundIndex,
				upperBoundIndex);
	}

	@Override
	public void getTable(InetAddress ip, SnmpUser user, TableListener listener, Object userHandle, OID lowerBoundIndex,
			OID upperBoundIndex, int maxNumRowsPerPDU, int maxNumColumnsPerPDU, OID... columnOIDs) {
		// A new TableUtils per call, so the limits set below never change tableRetriever.
		TableUtils utils = new TableUtils(snmp, pduFactory);
		updateMaxNumRowsPerPDU(utils, maxNumRowsPerPDU);
		updateMaxNumColumnsPerPDU(utils, maxNumColumnsPerPDU);
		utils.getTable(createTarget(user, ip), columnOIDs, listener, userHandle, lowerBoundIndex, upperBoundIndex);
	}

	@Override
	public SnmpPipeline<?> getSnmpPipeline() {
		return this.snmpPipeline;
	}

	@Override
	public void setSnmpPipeline(SnmpPipeline<?> snmpPipeline) {
		this.snmpPipeline = snmpPipeline;
		snmp.setSnmpPipeline(snmpPipeline);
	}

	/**
	 * Applies the limit unless it is SnmpConstants.UNINITIALIZED and returns the previous value,
	 * which callers here ignore. Example: current 10 and argument 5 sets 5 and returns 10;
	 * argument UNINITIALIZED keeps 10 and returns 10.
	 */
	int updateMaxNumRowsPerPDU(TableUtils tableUtils, int maxNumRowsPerPDU) {
		final int oldMaxNumRows = tableUtils.getMaxNumRowsPerPDU();
		if (maxNumRowsPerPDU != SnmpConstants.UNINITIALIZED) {
			tableUtils.setMaxNumRowsPerPDU(maxNumRowsPerPDU);
		}
		return oldMaxNumRows;
	}

	/**
	 * Same rule as the row limit: UNINITIALIZED leaves the column limit as it is, and the old
	 * value is returned.
	 */
	int updateMaxNumColumnsPerPDU(TableUtils tableUtils, int maxNumColumnsPerPDU) {
		final int oldMaxNumColumnsPerPDU = tableUtils.getMaxNumColumnsPerPDU();
		if (maxNumColumnsPerPDU != SnmpConstants.UNINITIALIZED) {
			tableUtils.setMaxNumColumnsPerPDU(maxNumColumnsPerPDU);
		}
		return oldMaxNumColumnsPerPDU;
	}

	@Override
	public void getTable(InetAddress ip, SnmpUser user, TableListener listener, Object userHandle, OID... columnOIDs) {
		// Delegates with null lower and upper bounds.
		getTable(ip, user, listener, userHandle, null, null, columnOIDs);
	}

	@Override
	public void getTable(InetAddress ip, SnmpUser user, TableListener listener, Object userHandle, int maxNumRowsPerPDU,
			int maxNumColumnsPerPDU, OID... columnOIDs) {

		TableUtils utils = new TableUtils(snmp, pduFactory);
		updateMaxNumRowsPerPDU(utils, maxNumRowsPerPDU);
		updateMaxNumColumnsPerPDU(utils, maxNumColumnsPerPDU);

		// Same as the bounded form with limits, but with null bounds.
		utils.getTable(createTarget(user, ip), columnOIDs, listener, userHandle, null, null);
	}

	@Override
	public synchronized List<TableEvent> getTable(InetAddress ip, SnmpUser user, OID... columnOIDs) {
		// Casting the first null to OID selects the synchronous overload with bounds rather than
		// the listener one.
		return getTable(ip, user, (OID) null, null, columnOIDs);
	}

	@Override
	public List<TableEvent> getTable(InetAddress ip, SnmpUser user, OID lowerBoundOID, OID upperBoundOid,
			OID[] columnOIDs) {
		// Synchronous; blocks and returns every TableEvent collected by the shared tableRetriever.
		return tableRetriever.getTable(createTarget(user, ip), columnOIDs, lowerBoundOID, upperBoundOid);
	}

	@Override
	public void getDenseTable(InetAddress ip, SnmpUser user, TableListener listener, Object userHandle,
			OID lowerBoundIndex, OID upperBoundIndex, OID... columnOIDs) {
		tableRetriever.getDenseTable(createTarget(user, ip), columnOIDs, listener, userHandle, lowerBoundIndex,
				upperBoundIndex);
	}

	@Override
	public void getDenseTable(InetAddress ip, SnmpUser user, TableListener listener, Object userHandle,
			OID... columnOIDs) {
		// Delegates with null bounds to the shared tableRetriever.
		getDenseTable(ip, user, listener, userHandle, null, null, columnOIDs);
	}

	@Override
	public void getDenseTable(InetAddress ip, SnmpUser user, TableListener listener, Object userHandle,
			int maxNumRowsPerPDU, int maxNumColumnsPerPDU, OID... columnOIDs) {

		TableUtils utils = new TableUtils(snmp, pduFactory);
		updateMaxNumRowsPerPDU(utils, maxNumRowsPerPDU);
		updateMaxNumColumnsPerPDU(utils, maxNumColumnsPerPDU);

		utils.getDenseTable(createTarget(user, ip), columnOIDs, listener, userHandle, null, null);
	}

	@Override
	public void getDenseTable(InetAddress ip, SnmpUser user, TableListener listener, Object userHandle,
			OID lowerBoundOid, OID upperBoundOid, int maxNumRowsPerPDU, int maxNumColumnsPerPDU, OID... columnOIDs) {

		TableUtils utils = new TableUtils(snmp, pduFactory);
		updateMaxNumRowsPerPDU(utils, maxNumRowsPerPDU);
		updateMaxNumColumnsPerPDU(utils, maxNumColumnsPerPDU);

		utils.getDenseTable(createTarget(user, ip), columnOIDs, listener, userHandle, lowerBoundOid, upperBoundOid);
	}

	@Override
	public void close() throws IOException {
		logger.info("SnmpRunner BEGIN shutdown");
		// The executor is stopped first; the finally block still closes the session if shutdownNow
		// throws, and each step is skipped if initialize never set it.
		try {
			if (dispatcherExecutorService != null) {
				dispatcherExecutorService.shutdownNow();
			}
		} finally {
			if (snmp != null) {
				snmp.close();
			}
		}
		logger.info("SnmpRunner END shutdown");
	}

	private PDU createPDU(Target target, OID... oids) {
		// The PDU class comes from pduFactory for this target; bindings follow the given OID
		// order, and no OIDs give a PDU with no bindings.
		PDU pdu = pduFactory.createPDU(target);
		pdu.addAll(createVariableBindings(oids));
		return pdu;
	}

	private VariableBinding[] createVariableBindings(OID... oids) {
		// Each binding holds only its OID and a null value, as a get request needs.
		VariableBinding[] vbs = new VariableBinding[oids.length];
		for (int i = 0; i < oids.length; i++) {
			vbs[i] = new VariableBinding(oids[i]);
		}
		return vbs;
	}

	@Override
	public int getSnmpRequestDispatchDelay() {
		// Reads the session's value, so it reflects setSnmpRequestDispatchDelay and
		// updateConfiguration rather than the constructor argument.
		return snmp.getSnmpRequestDispatchDelay();
	}

	@Override
	public void setSnmpRequestDispatchDelay(int snmpRequestDispatchDelay) {
		this.snmp.setSnmpRequestDispatchDelay(snmpRequestDispatchDelay);
	}

	@Override
	public int getSameHostRequestDelay() {
		return this.snmp.getSameHostRequestDelay();
	}

	@Override
	public void setSameHostRequestDelay(int sameHostRequestDelay) {
		this.snmp.setSameHostRequestDelay(sameHostRequestDelay);
	}

	@Override
	public boolean set(InetAddress ip, List<SnmpUser> snmpUserList, OID oid, int value) {
		boolean success = false;
		ResponseEvent responseEvent;
		// Returns false for an empty list, when every user fails, or on an IOException, which also
		// ends the loop early. Example: with users A, B and C, where A gets a usmStats report and
		// B succeeds, the result is true after two sends and C is never tried.
		try {
			// tries each user in turn until one set succeeds
			for (SnmpUser snmpUser : snmpUserList) {
				responseEvent = this.set(ip, snmpUser, oid, value);
				if (success(responseEvent)) {
					success = true;
					break;
				}
			}
		} catch (IOException e) {
			logger.warn("Cannot set value for " + ip.getHostName());
		}
		return success;
	}

	@Override
	public void updateConfiguration(SnmpConfiguration configuration) {
		// Stored first, so later targets use the new port, retries and timeout; the delays reach
		// the session only if it exists.
		this.config = configuration;
		if (this.snmp != null) {
			snmp.setSnmpRequestDispatchDelay(configuration.getRequestInterval());
			snmp.setSameHostRequestDelay(configuration.getSameHostRequestInterval());
		}
		if (this.dispatcherExecutorService instanceof ThreadPoolExecutor) {
			ThreadPoolExecutor executor = (ThreadPoolExecutor) this.dispatcherExecutorService;
			int numThreads = configuration.getNumThreads();
			// Core and maximum are set to the same value, so the pool stays at exactly numThreads. The
			// maximum is raised first, because the core size may not exceed it.
			executor.setMaximumPoolSize(Math.max(numThreads, executor.getMaximumPoolSize()));
			// Example: maximum 4 and numThreads 8 gives maximum 8, core 8, maximum 8; maximum 8
			// and numThreads 2 gives maximum 8, core 2, maximum 2.
			executor.setCorePoolSize(numThreads);
			executor.setMaximumPoolSize(numThreads);
		} else {
			logger.info("unable to update number of threads for SNMP runner");
		}
	}

	@Override
	public void clearDeviceInfo(InetAddress address, List<SnmpUser> snmpUsers) {
		// Does nothing unless getClearSnmpCache is Boolean.TRUE; null counts as false.
		if (!BooleanUtils.isTrue(this.config.getClearSnmpCache())) {
			return;
		}
		try {
			// Only SNMPv3 users are used, and each distinct port is cleared once. For example,
			// three V3 users on ports 161, 161 and 1161 give two clears.
			// A port of zero or less is the configured port, as in createTarget.
			snmpUsers.stream().filter(u -> u.getVersion() == SnmpVersion.V3)
					.map(u -> u.getPort() > 0 ? u.getPort() : config.getPort().intValue()).distinct()
					.forEach(p -> {
						InetSocketAddress isa = AddressMapper.getInstance().getSocketAddress(address, p);
						Address udpAddress = new UdpAddress(isa.getAddress(), isa.getPort());
						snmp.clearDeviceInfo(udpAddress);
					});
		} catch (Exception e) {
			// Any exception stops the remaining clears and is only logged at debug, so the caller
			// never sees it.
			logger.debug("could not clear device info for {}", address.getHostAddress(), e);
		}
	}

	/**
	 * A null event or a null response counts as failure.
	 */
	private boolean success(ResponseEvent responseEvent) {
		return responseEvent != null && success(responseEvent.getResponse());
	}

	// a usmStats report in the first binding means the request was rejected
	private boolean success(PDU response) {
		// Requires noError, at least one binding, and a first binding outside the usmStats prefix.
		// Example: noError with first OID 1.3.6.1.6.3.15.1.1.4.0 fails, while noError with
		// 1.3.6.1.2.1.1.1.0 succeeds.
		return response != null && response.getErrorStatus() == PDU.noError && response.size() > 0
				&& !response.get(0).getOid().startsWith(SnmpConstants.USM_STATS_OID_PREFIX);
	}

	private Target createTarget(SnmpUser user, InetAddress ip) {
		// The user decides the Target type; a port of zero or less falls back to the configured
		// port, and the address goes through AddressMapper before becoming a UdpAddress.
		Target target = user.createTarget();
		int port = user.getPort() > 0 ? user.getPort() : config.getPort().intValue();
		InetSocketAddress isa = AddressMapper.getInstance().getSocketAddress(ip, port);
		Address targetAddress = new UdpAddress(isa.getAddress(), isa.getPort());
		target.setAddress(targetAddress);
		// Retries and timeout always come from the current config, whatever the user's target held
		// before.
		target.setRetries(config.getRetryCount());
		target.setTimeout(config.getTimeout().intValue());

		// A SecureTarget is set to version 3 whatever the user's target held.
		if (target instanceof SecureTarget) {
			target.setVersion(org.snmp4j.mp.SnmpConstants.version3);
		}

		return target;

	}

}
