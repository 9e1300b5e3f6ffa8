/*
 * A template for configuration pushes. pushConfig runs the subclass's doPushConfig and logs any
 * throwable, Errors included. It rethrows the failure as a ChangeManagementServiceException: an
 * existing one is kept, and anything else gets CONFIG_PUSH_ERROR. cleanup runs after every
 * attempt, successful or not.
 */
package com.e2e.stingray.snmp.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.ChangeTemplate;
import com.e2e.stingray.core.data.model.changemanagement.SnmpChangeRequest;
import com.e2e.stingray.snmp.SnmpFunctorWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigPushController extends ChangeController {

	private static final Logger logger = LoggerFactory.getLogger(ConfigPushController.class);
	
	public ConfigPushController(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate, 
									String runId, SnmpFunctorWrapper snmp, ChangeResultDetail changeResult) {
		super(changeRequest, changeTemplate, runId, snmp, changeResult);
	}

	public void pushConfig() {
		try {
			doPushConfig();
		}
		catch (Throwable t) {
			logger.warn("push configuration failed", t);
			
			throw getWrappedException(t, ChangeManagementError.CONFIG_PUSH_ERROR);
		}
		finally {
			cleanup();
		}
	}

	protected abstract void doPushConfig();
}
