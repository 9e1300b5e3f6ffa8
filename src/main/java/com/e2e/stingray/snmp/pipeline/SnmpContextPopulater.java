/*
 * Handles SNMP4J responses by copying each returned variable binding into the context's MIB object
 * map, keyed by OID string. The request is first cancelled on the Snmp session so this listener is
 * released, and the round-trip time is recorded. Null bindings and Null-typed values are skipped
 * and counted, and when any occur, the current operation's OIDs are logged.
 */
package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.snmp.SnmpVariable;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpContextPopulater implements ResponseListener {

	private static final Logger logger = LoggerFactory.getLogger(SnmpContextPopulater.class);

	@Override
	public void onResponse(ResponseEvent event) {

		Object source = event.getSource();
		if (source instanceof Snmp) {
			((Snmp) source).cancel(event.getRequest(), this);
		}

		// The user object sent with the request must be the SnmpContext; any other type throws
		// ClassCastException.
		SnmpContext context = (SnmpContext) event.getUserObject();
		context.responseReceived();

		// Unpack the response object
		PDU response = event.getResponse();
		Vector<? extends VariableBinding> variableBindings = response.getVariableBindings();
		logger.debug("{} - Received {} variables back ", context.getHostAddress(), variableBindings.size());

		// Capture the OID values for later processing

		int nullVarBindingsCount = 0;

		for (VariableBinding variableBinding : variableBindings) {
			if (variableBinding == null || variableBinding.getVariable() instanceof Null) {
				// Sometimes we get null variable bindings....not sure why
				nullVarBindingsCount++;
				continue;
			}
			OID nextOid = variableBinding.getOid();
			String oid = nextOid.toString();

			// Note: This is kind of ugly, but it lets us use the SNMP4J only
			// where necessary

			Variable variable = variableBinding.getVariable();
			SnmpVariable snmpVariable = SnmpVariable.instance(variable);
			// A later binding with the same OID overwrites the earlier value in the map.
			context.getMibObjs().put(oid, snmpVariable);

			if (logger.isDebugEnabled()) {
				logger.debug("{} - added OID: {} => {}", context.getHostAddress(), oid, snmpVariable);
			}

		}

		// Example: three bindings with one Null-typed value store two OIDs and log "1 null (out of
		// 3)".
		if (nullVarBindingsCount > 0) {
			logger.debug("Host {}: {} null (out of {}) variable bindings returned:(variables: {})",
					context.getHostAddress(), nullVarBindingsCount, variableBindings.size(), context
							.getSnmpRequest().getCurrentOperation().getOidStrings());
		}
	}
}
