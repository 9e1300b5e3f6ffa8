/*
 * Immutable description of a trap type: a numeric id, the name substituted for "$trap", and an
 * alert id that replaces the trap OID in alert ids. Any field may be null, and the trap actions
 * fall back when name or alert id is missing.
 */
package com.e2e.stingray.snmp.trap;

public class SnmpTrapEvent
{
	private final Integer trapId;
	private final String name;
	private final String alertId;

	public SnmpTrapEvent(Integer trapId, String name, String alertId)
	{
		this.trapId = trapId;
		this.name = name;
		this.alertId = alertId;
	}

	public Integer getTrapId()
	{
		return trapId;
	}

	public String getName()
	{
		return name;
	}

	public String getAlertId()
	{
		return alertId;
	}

	@Override
	public String toString()
	{
		return "SnmpTrapEvent{" +
				"trapId=" + trapId +
				", name=" + name +
				", alertId=" + alertId +
				'}';
	}

}
