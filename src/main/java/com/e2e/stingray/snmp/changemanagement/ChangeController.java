/*
 * Base class for SNMP change-management controllers. It holds the change request, template, run
 * id, a result detail shared with the caller, and a ChangeManagementConfiguration fetched once at
 * construction. Subclasses report progress through updateChangeResult, which marks the result
 * RUNNING and persists it through the change request service. They write device values through the
 * setSnmp helpers, each of which turns a false result from snmpSet into a
 * ChangeManagementServiceException with INIT_DEVICE_ERROR. getWrappedException passes an existing
 * change-management exception through unchanged and wraps anything else.
 */
package com.e2e.stingray.snmp.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.ChangeTemplate;
import com.e2e.stingray.core.data.model.changemanagement.SnmpChangeRequest;
import com.e2e.stingray.core.data.model.configuration.ChangeManagementConfiguration;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.snmp.SnmpFunctorWrapper;
import com.e2e.stingray.snmp.controller.SnmpDeviceController;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChangeController extends SnmpDeviceController {

	private static final Logger logger = LoggerFactory.getLogger(ChangeController.class);
	
	protected final SnmpChangeRequest changeRequest;
	protected final ChangeTemplate changeTemplate;
	protected final String runId;
	protected final ChangeResultDetail changeResult;
	protected final ChangeManagementConfiguration configuration;

	public ChangeController(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate, 
								String runId, SnmpFunctorWrapper snmp, ChangeResultDetail changeResult) {
		super(snmp);
		this.changeRequest = changeRequest;
		this.changeTemplate = changeTemplate;
		this.runId = runId;
		this.changeResult = changeResult;
		// Configuration is read once per controller; changes made to it later are not seen by this
		// instance.
		this.configuration = ServiceLocator.getConfigurationService().retrieveConfiguration(ChangeManagementConfiguration.class);
	}

	/**
	 * Helper method to update the change result detail
	 */
	protected void updateChangeResult(String message, Integer percentComplete) {
		// The shared changeResult object is mutated in place before being persisted under the
		// request name and run id. The status is always set to RUNNING, whatever percentage is
		// given. A failure is logged and rethrown; the plain rethrow compiles without a throws
		// clause because the body throws no checked exceptions.
		try {
			changeResult.setStatus(ChangeResultDetail.Status.RUNNING);
			changeResult.setPercentComplete(percentComplete);
			changeResult.setMessage(message);
			ServiceLocator.getChangeRequestService().updateChangeResultDetail(changeRequest.getName(), runId, changeResult);
		}
		catch (Exception e) {
			logger.warn("Error trying to update change result detail", e);
			throw e;
		}
	}
	
	/**
	 * A no-op hook; ConfigPushController calls it in its finally block after every push.
	 */
	protected void cleanup()  {
	}
	
	protected void setSnmpAddress(String oid, InetAddress address) {
		if (!snmpSet(oid, address)) {
			throw new ChangeManagementServiceException(ChangeManagementError.INIT_DEVICE_ERROR);
		}
	}
	
	protected void setSnmpString(String oid, String value) {
		if (!snmpSet(oid, value)) {
			throw new ChangeManagementServiceException(ChangeManagementError.INIT_DEVICE_ERROR);
		}
	}
	
	/**
	 * The numRetries overloads pass the count through to the retrying snmpSet variant. The other
	 * overloads use the base snmpSet without a count.
	 */
	protected void setSnmpString(String oid, String value, int numRetries) {
		if (!snmpSet(oid, value, numRetries)) {
			throw new ChangeManagementServiceException(ChangeManagementError.INIT_DEVICE_ERROR);
		}
	}
	
	protected void setSnmpInt(String oid, int value) {
		if (!snmpSet(oid, value)) {
			throw new ChangeManagementServiceException(ChangeManagementError.INIT_DEVICE_ERROR);
		}
	}
	
	protected void setSnmpInt(String oid, int value, int numRetries) {
		if (!snmpSet(oid, value, numRetries)) {
			throw new ChangeManagementServiceException(ChangeManagementError.INIT_DEVICE_ERROR);
		}
	}
	
	protected void setSnmpBytes(String oid, byte[] value) {
		if (!snmpSet(oid, value)) {
			throw new ChangeManagementServiceException(ChangeManagementError.INIT_DEVICE_ERROR);
		}
	}
	
	/**
	 * A ChangeManagementServiceException keeps its own error code. Any other throwable, for
	 * example an IOException, is replaced by a new exception carrying the given error and args,
	 * and the original throwable is not attached to it.
	 */
	protected static ChangeManagementServiceException getWrappedException(Throwable t, 
								ChangeManagementError error, Object... args) {
		if (t instanceof ChangeManagementServiceException) {
			return (ChangeManagementServiceException) t;
		}
		return new ChangeManagementServiceException(error, args);
	}
}
