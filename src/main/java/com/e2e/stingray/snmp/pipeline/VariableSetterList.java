/*
 * Groups variable setters under one condition. On entry, if its own condition holds and the host
 * is reachable by SNMP, it runs each setter whose condition also holds, in list order. In every
 * case it then passes control to the parent's onExit.
 */
package com.e2e.stingray.snmp.pipeline;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***********************************************************************
 * A tree node which leads to a list of Variable Setters - each with its own condition.
 *
 ***********************************************************************/
public class VariableSetterList extends GenericDiscoveryState {
	private static final Logger logger = LoggerFactory.getLogger(VariableSetterList.class);
	
	private final List<VariableSetter> variableSetters;

	public VariableSetterList() {
		this.variableSetters = new ArrayList<VariableSetter>();
	}
	
	public List<VariableSetter> getVariableSetters() {
		// Returns the live list, so changes made by callers alter which setters run.
		return variableSetters;
	}

	public void addVariableSetter(VariableSetter variableSetter) {
		this.variableSetters.add(variableSetter);
	}
	
	@Override
	public void onEntry(SnmpContext context) {
		if (isCondition(context) && context.isReachableBySnmp()) {
			for (VariableSetter setter : variableSetters) {
				// Each setter is checked on its own, so several can run, and a later one can
				// overwrite a variable set by an earlier one.
				if (setter.isCondition(context)) {
					setter.onEntry(context);
				}
			}
		} else {
			logger.debug("{} - Skipping variable setter list", context.getHostAddress());
		}
		// Reached on both branches, so the parent continues even when every setter is skipped.
		onExit(context);
	}
	
	@Override
	public void onExit(SnmpContext context) {
		logger.debug("Variable setter list complete ... calling onExit");
		// Requires parent to be set, or this call fails.
		parent.onExit(context);
	}

	@Override
	@JsonIgnore
	public boolean isFinal() {
		return parent.isFinal();
	}
}
