/*
 * Logs each response event and, for successful ones, prints every variable binding of the response
 * PDU to standard output, one per line; nothing is stored.
 */
package com.e2e.stingray.snmp;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.VariableBinding;

public class ResponseEventPrinter extends AbstractResponseListener {
	
	private static final Logger logger = LoggerFactory.getLogger(ResponseEventPrinter.class);

	@Override
	protected void handleUnsuccessfulResponse(ResponseEvent event) {
		PDU request = event.getRequest();
		logger.warn(event.getUserObject() + " - Request " + request + " timed out");
	}

	@Override
	protected void handleSuccessfulResponse(ResponseEvent event) {
		PDU request = event.getRequest();
		PDU response = event.getResponse();
		logger.info(event.getUserObject() + " - Received response " + response + " on request " + request);
		Vector<? extends VariableBinding> variableBindings = response.getVariableBindings();
		// An empty binding list prints nothing, leaving only the log line.
		for(int i = 0; i < variableBindings.size(); i++) {
			System.out.println(variableBindings.get(i));
		}
	}
}
