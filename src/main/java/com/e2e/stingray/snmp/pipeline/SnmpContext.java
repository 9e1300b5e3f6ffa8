package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.core.data.model.snmp.SnmpStatus;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.core.service.icmp.ICMPContext;
import com.e2e.stingray.snmp.SnmpRequest;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.SnmpVariable;
import com.e2e.stingray.snmp.operation.SnmpOperation;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.e2e.stingray.snmp.util.GroovyUtil;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;

import groovy.lang.Binding;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.event.ResponseListener;

/**
 * Per-host state carried through the SNMP pipeline: collected MIB values, table indexes,
 * credentials, status and each DeviceConfig's phase.
 */
public class SnmpContext extends ICMPContext {

	public static enum DeviceConfigState {
		SNMP_OPERATIONS, POST_SNMP_OPERATIONS
	};

	private static final long serialVersionUID = 7503834721679549227L;

	private final SetMultimap<String, String> tableIndexes;

	private long requestSendTime;
	private Double lastRoundtripTime;
	private Set<String> authorizedMacs;
	private Map<String, String> authorizedMacsByIp;

	private SnmpRequest snmpRequest;
	private List<SnmpUser> snmpUsers;
	private List<SnmpUser> snmpWriteUsers;
	// The following flag is to track "null" lists within snmpWriteUsers. A null
	// list means that the user does not have enough credentials to execute
	// handled SNMP ops (SNMP-v1). As such, we wouldn't try to handle those
	// operations, whereas an empty list means that the host was attempted but
	// there were no writeUsers since this host is SNMPv1 only
	private boolean snmpWriteUserSet = false;

	private List<SnmpOperation> snmpOperations;
	private ResponseListener responseListener;
	private SnmpPipeline pipeline;

	private final Map<String, SnmpVariable> mibObjs;
	private DiscoveryState currentState;

	private static final Logger logger = LoggerFactory.getLogger(SnmpContext.class);

	private boolean deviceSupported = false;
	private SnmpStatus snmpStatus = SnmpStatus.STATUS_UNKNOWN;
	private int snmpPort;
	private SnmpVersion snmpVersion;

	private Map<String, DeviceConfigState> deviceConfigState;

	private Binding groovyBinding;

	public SnmpContext(InetAddress host) {
		super(host);
		// The maps are created here so they are never null. tableIndexes is a TreeMultimap, so the
		// indexes for an OID are sorted and a repeated index is stored once.
		this.mibObjs = new HashMap<String, SnmpVariable>();
		this.deviceConfigState = new HashMap<String, DeviceConfigState>();
		this.tableIndexes = TreeMultimap.create();
	}

	public SnmpContext(ICMPContext icmpContext) {
		this(icmpContext.getHost());
		// Carries over the ICMP results so SNMP collection keeps the reachability data.
		this.exception = icmpContext.getException();
		this.reachableByIcmp = icmpContext.isReachableByIcmp();
		this.icmpResponseTime = icmpContext.getIcmpResponseTime();
		this.icmpTimeout = icmpContext.getIcmpTimeout();
	}

	public void requestSent() {
		requestSendTime = System.nanoTime();
	}

	/**
	 * A send time of 0 means no request is outstanding, so a second response for the same request
	 * is ignored. Elapsed time is nanoseconds turned into milliseconds, e.g. 2,500,000 ns gives
	 * 2.5; a negative difference becomes 0.
	 */
	public void responseReceived() {
		long now = System.nanoTime();
		synchronized (this) {
			if (requestSendTime > 0) {
				double d = now - requestSendTime;
				if (d < 0) {
					d = 0d;
				} else {
					d = d / 1000000d;
				}
				lastRoundtripTime = d;
				requestSendTime = 0l;
			}
		}
	}

	/**
	 * Returns the last measured round trip in milliseconds, null until a response has been timed.
	 */
	public Double getLastTimeout() {
		return lastRoundtripTime;
	}

	/**
	 * First failure gives ERROR, a failure after OK gives WARN; ERROR and WARN stay as they are.
	 */
	public void addSnmpRequestFailure() {
		if (snmpStatus == SnmpStatus.STATUS_UNKNOWN) {
			snmpStatus = SnmpStatus.STATUS_ERROR;
		} else if (snmpStatus == SnmpStatus.STATUS_OK) {
			snmpStatus = SnmpStatus.STATUS_WARN;
		}
	}

	/**
	 * First success gives OK, a success after ERROR gives WARN, so any mix of outcomes ends at
	 * WARN.
	 */
	public void addSnmpRequestSuccess() {
		if (snmpStatus == SnmpStatus.STATUS_UNKNOWN) {
			snmpStatus = SnmpStatus.STATUS_OK;
		} else if (snmpStatus == SnmpStatus.STATUS_ERROR) {
			snmpStatus = SnmpStatus.STATUS_WARN;
		}
	}

	public SnmpStatus getSnmpStatus() {
		return snmpStatus;
	}

	public void addTableRowIndex(String oid, String index) {
		tableIndexes.put(oid, index);
	}

	/**
	 * Never null: an OID with no indexes gives an empty set, which is a live view of the multimap.
	 */
	public Set<String> getTableRowIndexes(String oid) {
		return tableIndexes.get(oid);
	}

	/**
	 * @param authorizedMacs
	 *            a Set of MAC address strings without delimiters, upper case
	 *            with accessible device credentials
	 */
	public void setAuthorizedMacs(Set<String> authorizedMacs) {
		this.authorizedMacs = authorizedMacs;
	}

	public Set<String> getAuthorizedMacs() {
		return authorizedMacs;
	}

	public boolean isMacAuthorized(String mac) {
		// False when no set was provided.
		return authorizedMacs != null && authorizedMacs.contains(mac);
	}

	/**
	 * @param authorizedMacsByIp
	 *            A map of all device addresses (keys) with their corresponding
	 *            MAC address (NULL if no MAC address for the device), [ less the
	 *            delimiters ], or NULL if no MAC resolved for the device.
	 */
	public void setAuthorizedMacsByIp(Map<String, String> authorizedMacsByIp) {
		this.authorizedMacsByIp = authorizedMacsByIp;
	}

	/**
	 * Requires setAuthorizedMacsByIp to have been called; an unknown address gives null.
	 */
	public String getDeviceMacForIp(String deviceIp) {
		return this.authorizedMacsByIp.get(deviceIp);
	}

	public void setDeviceConfigState(String id, DeviceConfigState state) {
		deviceConfigState.put(id, state);
	}

	/**
	 * Convenience method: If the value is null or not a String, a debug
	 * message is logged and null is returned.
	 */
	public String getAsString(String name) {
		Object o = get(name);
		if (o instanceof String) {
			return (String) o;
		}

		logger.debug("Context {} has null or non-string value stored for property: {} (=> {})", host, name, o);

		return null;
	}

	public void setSnmpRequest(SnmpRequest snmpRequest) {
		this.snmpRequest = snmpRequest;
	}

	public SnmpRequest getSnmpRequest() {
		return snmpRequest;
	}

	public List<SnmpUser> getSnmpUsers() {
		return snmpUsers;
	}

	public void setSnmpUsers(List<SnmpUser> snmpUsers) {
		this.snmpUsers = snmpUsers;
	}

	public boolean isSnmpWriteUserSet() {
		return snmpWriteUserSet;
	}

	/**
	 * Returns snmpWriteUsers if and only if snmpWriteUserSet is true, otherwise
	 * returns an empty List.
	 */
	public List<SnmpUser> getSnmpWriteUsers() {
		return snmpWriteUserSet ? snmpWriteUsers : Collections.<SnmpUser> emptyList();
	}

	/**
	 * Returns the raw list whatever snmpWriteUserSet says, so it may hold what
	 * setSnmpWriteUsersInitial stored.
	 */
	public List<SnmpUser> getAllWriteUsers() {
		return snmpWriteUsers;
	}

	/**
	 * This set includes all write users (including possibly NULL empty
	 * placeholder for inadequate credentialed users for adequate artifacts. As
	 * such, consumers SHOULD check 'isSnmpWriteUserSet' flag before consuming
	 * this list. If the flag is false, the list should not be used.
	 * 
	 * @see getSnmpWriteUsers()
	 * @see isSnmpWriteUserSet
	 * 
	 * @param snmpWriteUsers
	 */
	public void setSnmpWriteUsersInitial(List<SnmpUser> snmpWriteUsers) {
		this.snmpWriteUsers = snmpWriteUsers;
	}

	/**
	 * This set includes all write users (excluding possibly NULL empty
	 * placeholder for inadequate credentialed users for adequate artifacts. As
	 * such, consumers SHOULD check 'isSnmpWriteUserSet' flag before consuming
	 * this list. If the flag is false, the list should not be used.
	 * 
	 * @see getSnmpWriteUsers();
	 * @param snmpWriteUsers
	 */
	public void setSnmpWriteUsers(List<SnmpUser> snmpWriteUsers) {
		// Only this setter marks the list as usable; setSnmpWriteUsersInitial leaves the flag as
		// it is.
		this.snmpWriteUserSet = true;
		this.snmpWriteUsers = snmpWriteUsers;
	}

	public List<SnmpOperation> getSnmpOperations() {
		return snmpOperations;
	}

	public void setSnmpOperations(List<SnmpOperation> snmpOperations) {
		this.snmpOperations = snmpOperations;
	}

	public SnmpRunner getSnmpRunner() {
		// Requires setPipeline first; the collection pipeline sets it when a request starts.
		return pipeline.getSnmpRunner();
	}

	public ResponseListener getResponseListener() {
		return responseListener;
	}

	protected void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	/**
	 * should only be set when going through SNMP collection
	 * 
	 * @param pipeline
	 */
	protected void setPipeline(SnmpPipeline pipeline) {
		this.pipeline = pipeline;
	}

	/**
	 * this should only be used in CollectionOperations or getNextState in a
	 * DiscoveryState.
	 */
	public SnmpPipeline getPipeline() {
		return pipeline;
	}

	public Map<String, SnmpVariable> getMibObjs() {
		return mibObjs;
	}

	protected DiscoveryState getCurrentState() {
		return currentState;
	}

	protected void setCurrentState(DiscoveryState currentState) {
		this.currentState = currentState;
	}

	public void setDeviceSupported(boolean deviceSupported) {
		this.deviceSupported = deviceSupported;
	}

	public void setSnmpPort(int snmpPort) {
		this.snmpPort = snmpPort;
	}

	public int getSnmpPort() {
		return snmpPort;
	}

	public void setSnmpVersion(SnmpVersion snmpVersion) {
		this.snmpVersion = snmpVersion;
	}

	public SnmpVersion getSnmpVersion() {
		return snmpVersion;
	}

	public boolean isReachableBySnmp() {
		// OK, and WARN after mixed results, count as reachable: the host answered.
		return snmpStatus == SnmpStatus.STATUS_OK || snmpStatus == SnmpStatus.STATUS_WARN;
	}

	/**
	 * Check to see if we matched one of the device configs.
	 */
	public boolean isDeviceSupported() {
		return deviceSupported;
	}

	public Binding getGroovyBinding() {
		// Built on first use and reused for every later call on this context.
		if (groovyBinding == null) {
			groovyBinding = GroovyUtil.createGroovyBinding(this);
		}
		return groovyBinding;
	}

	public DeviceConfigState getDeviceConfigState(String id) {
		DeviceConfigState state = deviceConfigState.get(id);
		// An id not seen before starts in SNMP_OPERATIONS, and that is recorded, so this lookup
		// also changes the map.
		if (state == null) {
			state = DeviceConfigState.SNMP_OPERATIONS;
			deviceConfigState.put(id, state);
		}
		return state;
	}

	@Override
	public String toString() {
		return "SnmpContext [snmpRequest=" + snmpRequest + ", snmpUsers=" + snmpUsers + "]";
	}

}
