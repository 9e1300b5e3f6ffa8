/*
 * Holds one received trap: its OID, the address it came from, the variable bindings left after
 * metadata is removed, and optional targets and cleared flag. Source id and trap event can be set
 * after construction so later steps can fill them in; all other fields are fixed by the
 * constructor.
 */
package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.core.data.model.snmp.AbstractSnmpTrap;

import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpTrap extends AbstractSnmpTrap
{
	private final List<String> targets;
	private final String trapOid;

	// this is the IP address the trap was received from
	private String sourceId;

	private final List<VariableBinding> variables;
	private final boolean cleared;

	// trap event definition for this Snmp Trap
	private SnmpTrapEvent trapEvent;

	/**
	 * Leaves trapOid and sourceId null, so the alert id and message code that reads them gets null
	 * here.
	 */
	public SnmpTrap(List<String> targets, List<VariableBinding> variables, boolean cleared)
	{
		this(targets, null, null, variables, cleared);
	}

	/**
	 * Used by the listener. Targets are null and cleared is false, and in every constructor
	 * trapEvent starts as null until setTrapEvent is called.
	 */
	public SnmpTrap(String trapOid, String sourceId, List<VariableBinding> variables)
	{
		this(null, trapOid, sourceId, variables, false);
	}

	public SnmpTrap(List<String> targets, String trapOid, String sourceId, List<VariableBinding> variables, boolean cleared)
	{
		this.targets = targets;
		this.trapOid = trapOid;
		this.sourceId = sourceId;
		// The list is stored as given, not copied; the listener always passes a list it has just
		// built.
		this.variables = variables;
		this.cleared = cleared;
	}

	public List<String> getTargets()
	{
		return targets;
	}

	public String getTrapOid()
	{
		return trapOid;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
	}

	public List<VariableBinding> getVariables()
	{
		return variables;
	}

	public boolean isCleared()
	{
		return cleared;
	}

	public SnmpTrapEvent getTrapEvent()
	{
		return trapEvent;
	}

	public void setTrapEvent(SnmpTrapEvent trapEvent)
	{
		this.trapEvent = trapEvent;
	}

	@Override
	public String toString()
	{
		return "SnmpTrap{" +
				"targets=" + targets +
				", trapOid=" + trapOid +
				", sourceId=" + sourceId +
				", variables=" + variables +
				", cleared=" + cleared +
				", trapEvent=" + trapEvent +
				'}';
	}

}
