/*
 * Base for device controllers that push SNMP set requests through one shared wrapper and look up
 * firmware server details. Each protected snmpSet overload wraps its value as an SNMP variable and
 * funnels into one private retry loop, using one retry unless a count is given. The firmware
 * helpers fetch a server by name through the service locator and format its address as a URL.
 */
package com.e2e.stingray.snmp.controller;

import com.e2e.stingray.common.util.SleepUtils;
import com.e2e.stingray.core.data.model.firmware.FirmwareServer;
import com.e2e.stingray.core.service.ServiceException;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.snmp.SnmpFunctorWrapper;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public abstract class SnmpDeviceController {
	private static final Logger logger = LoggerFactory.getLogger(SnmpDeviceController.class);

	protected static final long DELAY_BETWEEN_RETRIES = 3000;
	protected final SnmpFunctorWrapper snmp;

	public SnmpDeviceController(SnmpFunctorWrapper snmp) {
		this.snmp = snmp;
	}

	protected boolean snmpSet(String oid, InetAddress value) {
		return snmpSet(oid, new IpAddress(value), 1);
	}

	protected boolean snmpSet(String oid, String value) {
		return snmpSet(oid, new OctetString(value), 1);
	}

	/**
	 * Hands off to the int overload with a retry count, which wraps the value as Integer32.
	 */
	protected boolean snmpSet(String oid, int value) {
		return snmpSet(oid, value, 1);
	}

	protected boolean snmpSet(String oid, byte[] value) {
		return snmpSet(oid, new OctetString(value), 1);
	}

	protected boolean snmpSet(String oid, String value, int numRetries) {
		return snmpSet(oid, new OctetString(value), numRetries);
	}

	protected boolean snmpSet(String oid, int value, int numRetries) {
		return snmpSet(oid, new Integer32(value), numRetries);
	}

	/**
	 * Makes numRetries+1 attempts and sleeps DELAY_BETWEEN_RETRIES after each failure except the
	 * last; for example, numRetries 1 gives two attempts with one 3000 ms pause. A false result
	 * from the wrapper leads to a false return, while any exception is logged and rethrown as
	 * ServiceException.
	 */
	private boolean snmpSet(String oid, Variable value, int numRetries) {
		logger.debug("Setting oid " + oid + " to value " + value);
		try {
			for (int i=0; i<=numRetries; i++) {
				if (snmp.setVar(oid, value)) {
					return true;
				}
				logger.debug("Setting oid " + oid + " failed");
				if (i<numRetries) {
					SleepUtils.sleepQuietly(DELAY_BETWEEN_RETRIES);
				}
			}
			return false;
		} catch (Exception e) {
			logger.warn("Setting oid " + oid + " failed", e);
			throw new ServiceException("Setting SNMP OID " + oid + " failed");
		}
	}

	protected FirmwareServer getFirmwareServer(String server) {
		FirmwareServer firmwareServer =
				ServiceLocator.getFirmwareManagementService().retrieveFirmwareServer(server);

		// A missing server is raised as an error rather than returned as null, so callers get
		// either a server or a ServiceException.
		if (firmwareServer == null) {
			logger.warn("firmware server {} not found", server);
			throw new ServiceException("Firmware Server not found: " + server);
		}
		return firmwareServer;
	}

	protected String getFirmwareFilename(FirmwareServer server, String firmwareFile) {
		return server.getFilePath(firmwareFile);
	}

	/**
	 * For TFTP the url format is <scheme>://<addr>:<port>
	 * For other protocols the format is
	 * <scheme>://<user>:<password>@<ipAddr>:<port>
	 */
	protected String getServerUrl(FirmwareServer server) {
		String protocol = server.getProtocol().name().toLowerCase();
		switch (server.getProtocol()) {
			case TFTP:
				return protocol+"://"+server.getIpAddress()+":"+server.getPort();
			default:
				return protocol+"://"+server.getUser()+":"+
						server.getPassword()+"@"+server.getIpAddress()+":"+server.getPort();
		}
	}
}
