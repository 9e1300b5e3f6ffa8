/*
 * Records each SNMP response event in the SnmpRequest carried as the event's user object, as
 * either a failure or a success against that request's current operation.
 */
package com.e2e.stingray.snmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;

/**
 * Gathers responses for SNMP requests within the {@link SnmpRequest} instance attached to each event.
 */
public class ResponseEventCollator extends AbstractResponseListener {
	
	private static final Logger logger = LoggerFactory.getLogger(ResponseEventCollator.class);
	
	@Override
	protected void handleUnsuccessfulResponse(ResponseEvent event) {
		PDU request = event.getRequest();
		// The cast requires the user object to be an SnmpRequest; a null one still passes the log
		// line but fails when its response is fetched.
		SnmpRequest snmpRequest = (SnmpRequest) event.getUserObject();
		logger.warn(snmpRequest + " - Request " + request + " timed out");
		snmpRequest.getResponse().addFailure(snmpRequest.getCurrentOperation(), event);
	}

	@Override
	protected void handleSuccessfulResponse(ResponseEvent event) {
		PDU request = event.getRequest();
		PDU response = event.getResponse();
		logger.info(event.getUserObject() + " - Received response " + response + " on request " + request);
		SnmpRequest snmpRequest = (SnmpRequest) event.getUserObject();
		snmpRequest.getResponse().addSuccess(snmpRequest.getCurrentOperation(), event);
	}
}
