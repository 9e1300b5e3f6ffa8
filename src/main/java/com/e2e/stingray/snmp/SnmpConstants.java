/*
 * Shared SNMP defaults, a sentinel and an OID prefix for the package.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.core.data.model.snmp.SnmpVersion;

import org.snmp4j.smi.OID;

public class SnmpConstants {

	/**
	 * Sentinel for "no value given": SNMP4JRunner's table methods leave a row or column limit
	 * unchanged when passed it.
	 */
	public static final int UNINITIALIZED = -25738;

	public static final int DEFAULT_TIMEOUT = 7000;

	public static final int DEFAULT_PORT = 161;

	public static final int DEFAULT_TRAP_PORT = 162;

	public static final int DEFAULT_RETRIES = 1;

	public static final int DEFAULT_MAX_REQUEST_SIZE = 65535;

	public static final int DEFAULT_MAX_VARS_PER_PDU = 10;

	public static final int DEFAULT_MAX_REPETITIONS = 1;

	static final SnmpVersion DEFAULT_SNMP_VERSION = SnmpVersion.V2c;

	public static final int DEFAULT_NON_REPEATERS = 0;

	public static final int DEFAULT_SNMP_REQUEST_DISPATCH_DELAY = 400;

	/**
	 * default sameHostRequestDelay.
	 */
	protected static final int DEFAULT_SAME_HOST_REQUEST_DELAY = 1000;

	/**
	 * SNMP4JRunner counts a response as failed when its first binding starts with this prefix.
	 */
	public static final OID USM_STATS_OID_PREFIX = new OID("1.3.6.1.6.3.15.1.1");



}
