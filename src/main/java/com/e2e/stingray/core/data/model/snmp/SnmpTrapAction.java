/*
 * Strategy for handling received traps; implementations are named by class in SnmpTrapConfig.
 */
package com.e2e.stingray.core.data.model.snmp;

/**
 * What is done with a received trap; the trap's configuration is null when none matches it.
 */
public interface SnmpTrapAction {

    void execute(AbstractSnmpTrap snmpTrap, SnmpTrapConfig snmpTrapConfig);
}
