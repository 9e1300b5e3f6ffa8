/*
 * An application-scoped service that applies a list of configuration changes to a device through
 * SNMP sets. changeConfig resolves the write user and address, and applyChanges holds a
 * per-address semaphore while it sets each change. Each change's OID and data type are looked up
 * in a named SnmpChangeConfig. Each set is retried using the count and interval from
 * ChangeManagementConfiguration. Changes are applied in list order; the first failure stops the
 * rest, and earlier sets stay applied. A configuration collection is requested afterwards only if
 * asked for and every change succeeded.
 */
package com.e2e.stingray.snmp.changemanagement;

import com.e2e.stingray.common.util.SleepUtils;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import com.e2e.stingray.core.data.model.changemanagement.SnmpChangeConfig;
import com.e2e.stingray.core.data.model.changemanagement.SnmpConfigData;
import com.e2e.stingray.core.data.model.collection.SnmpConfigCollectionRequest;
import com.e2e.stingray.core.data.model.configuration.ChangeManagementConfiguration;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.core.service.changemanagement.ChangeConfigService;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.snmp.SnmpServiceProxy;
import com.e2e.stingray.snmp.ActiveSnmpContext;
import com.e2e.stingray.snmp.SnmpFunctorWrapper;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.e2e.stingray.snmp.util.SnmpMutexPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

@ApplicationScoped
public class ConfigController {

	private static final Logger logger = LoggerFactory.getLogger(ConfigController.class);
	
	@Inject
	private ConfigurationService configurationService;
	@Inject
	private SnmpConfigurationService snmpConfigurationService;
	@Inject
	private ChangeConfigService changeConfigService;
	@Inject
	private SnmpServiceProxy snmpService;
	
	public void changeConfig(String deviceId, String ipAddress, Integer port, String snmpWriteCredential, SnmpVersion snmpWriteVersion, 
			String changeConfig, List<ConfigChange> changes, boolean runConfigCollection) {
		logger.debug("Starting configuration change for {}", ipAddress);
		
		// A missing write user fails with SNMP_USER_NOT_FOUND before any address lookup or network
		// traffic.
		SnmpUser writeUser = snmpConfigurationService.getSnmpUser(snmpWriteCredential, snmpWriteVersion, port);
		if (writeUser == null) {
			throw new ChangeManagementServiceException(ChangeManagementError.SNMP_USER_NOT_FOUND);
		}

		InetAddress deviceIpAddress;
		try {
			deviceIpAddress = InetAddress.getByName(ipAddress);
		}
		catch (UnknownHostException ex) {
			throw new ChangeManagementServiceException(ChangeManagementError.INVALID_IP_ADDRESS);
		}
		
		applyChanges(deviceId, deviceIpAddress, writeUser, changeConfig, changes);
		
		if (runConfigCollection) {
			logger.info("Run on-demand configuration collection for {}", ipAddress);
			
			SnmpConfigCollectionRequest request = new SnmpConfigCollectionRequest(deviceId);
			snmpService.runConfigCollection(request);
		}
	}
	
	private void applyChanges(String deviceId, InetAddress ipAddress, SnmpUser writeUser, String changeConfig, 
				List<ConfigChange> changes) {
		Semaphore mutex = null;
		try {
			mutex = SnmpMutexPool.getInstance().getObject(ipAddress);
			mutex.acquire();
			
			// No read user is given because this context is used only for set operations.
			ActiveSnmpContext context = new ActiveSnmpContext(ipAddress, null, writeUser, snmpConfigurationService.getSnmpRunner());
			
			ChangeManagementConfiguration configuration = configurationService.retrieveConfiguration(ChangeManagementConfiguration.class);
			SnmpChangeConfig config = changeConfigService.retrieveChangeConfig(changeConfig);
			
			// forEach stops at the first exception, so later changes in the list are not
			// attempted.
			changes.forEach(c -> setConfigData(context.getBinding(), config, c, configuration));
		}
		catch (Exception e) {
			logger.error("Exception trying to change configuration for {} : {}", deviceId, e.getMessage());
			throw ServiceExceptionHandler.getWrappedException(e, ChangeManagementError.RUN_ERROR);
		}
		finally {
			if (mutex != null) {
				mutex.release();
			}
		}
	}
	
	private void setConfigData(SnmpFunctorWrapper snmp, SnmpChangeConfig changeConfig, ConfigChange change, 
			ChangeManagementConfiguration configuration) {
		SnmpConfigData data = changeConfig.getConfigData(change.getData());
		Variable value = getValue(data, change.getValue());
		snmpSet(snmp, data.getOid(), value, configuration.getRetryCount(), configuration.getRetryInterval());
	}
	
	/**
	 * STRING and DOUBLE values are sent as OctetString text. INTEGER and ENUM are parsed to
	 * Integer32, and LONG to UnsignedInteger32. For example, "42" with INTEGER gives Integer32 42,
	 * while "abc" with INTEGER throws NumberFormatException. Any other data type returns null.
	 */
	private Variable getValue(SnmpConfigData data, String value) {
		switch (data.getDataType()) {
			case STRING: return new OctetString(value);
			case INTEGER:
			case ENUM: return new Integer32(Integer.valueOf(value));
			case LONG: return new UnsignedInteger32(Long.valueOf(value));
			case DOUBLE: return new OctetString(value);
		}
		return null;
	}
	
	private void snmpSet(SnmpFunctorWrapper snmp, String oid, Variable value, int retryCount, int retryInterval) {
		logger.debug("Setting oid " + oid + " to value " + value);

		try {
			// With retryCount 2 there are up to three attempts and two sleeps, with no sleep after
			// the last attempt. With retryCount 0 there is exactly one attempt.
			for (int i = 0; i <= retryCount; i++) {
				if (snmp.setVar(oid, value)) {
					return;
				}
	
				if (i < retryCount) {
					logger.debug("Setting oid " + oid + " failed; retrying...");
					SleepUtils.sleepQuietly(retryInterval);
				}
			}
		} catch (Exception e) {
			logger.error("Setting oid " + oid + " failed", e);
		}
		
		logger.error("Setting oid " + oid + " failed");
		throw new ChangeManagementServiceException(ChangeManagementError.SNMP_SET_ERROR);
	}
}
