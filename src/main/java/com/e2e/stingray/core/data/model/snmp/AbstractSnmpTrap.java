package com.e2e.stingray.core.data.model.snmp;

/**
 * A received or outgoing SNMP trap, as the trap actions take it.
 */
public abstract class AbstractSnmpTrap {
}
