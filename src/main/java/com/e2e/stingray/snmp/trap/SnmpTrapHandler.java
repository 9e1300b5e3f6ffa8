/*
 * Callback the listener calls once for each trap that passed the credential check and was reduced
 * to an OID, source and variables.
 */
package com.e2e.stingray.snmp.trap;

public interface SnmpTrapHandler
{
	void handle(SnmpTrap snmpTrap);

}
