/*
 * Holds named expressions and evaluates them, in the order they were added, against an SNMP
 * context. Each non-null result is stored in the context under its variable name.
 */
package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.snmp.util.GroovyUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableSetter extends GenericDiscoveryState {
	private static final Logger logger = LoggerFactory.getLogger(VariableSetter.class);
	/**
	 * LinkedHashMap keeps insertion order, which fixes the order in which onEntry evaluates the
	 * expressions.
	 */
	private final Map<String,String> variables = new LinkedHashMap<String, String>();

	public VariableSetter() {
	}

	public void addVar(String name, String value) {
		// Re-adding a name replaces its expression but keeps its original position in the order.
		variables.put(name, value);		
	}

	public String getVar(String name) {
		return variables.get(name);
	}

	public Set<String> getVariables() {
		return variables.keySet();
	}

	@Override
	public String getCond() {
		return cond;
	}

	@Override
	public void setCond(String cond) {
		this.cond = cond;
	}

	@Override
	public void onEntry(SnmpContext context) {
		for (String variable : variables.keySet()) {
			String variableValueExprString = this.variables.get(variable);
			Object variableValueExpr = GroovyUtil.evaluate(context, variableValueExprString);
			// A null result leaves any existing context value for that name unchanged.
			if (variableValueExpr != null) {
				context.put(variable, variableValueExpr);
			}
		}
		// onExit does nothing here, so control does not pass to the parent; VariableSetterList
		// does that after running its setters.
		onExit(context);
	}

	@Override
	public void onExit(SnmpContext context) {
		//nothing to do
	}

	@Override
	@JsonIgnore
	public boolean isFinal() {
		return parent.isFinal();
	}
}
