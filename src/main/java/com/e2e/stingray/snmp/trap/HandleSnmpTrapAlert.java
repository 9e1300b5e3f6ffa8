/*
 * Trap action that maintains alerts. A config whose severity is CLEARED clears the alert that a
 * matching raise created, since it uses the same id derivation, and marks it NORMAL. Every other
 * case, including no config at all, raises an alert through reportAlert.
 */
package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.core.data.model.alert.AlertSeverity;
import com.e2e.stingray.core.data.model.snmp.AbstractSnmpTrap;
import com.e2e.stingray.core.data.model.snmp.SnmpTrapConfig;
import com.e2e.stingray.core.data.model.snmp.SnmpTrapSeverity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleSnmpTrapAlert extends AbstractSnmpTrapAction
{
	private static final Logger logger = LoggerFactory.getLogger(HandleSnmpTrapAlert.class);

	public void execute(AbstractSnmpTrap snmpTrap, SnmpTrapConfig snmpTrapConfig)
	{
		// The cast requires the trap to be this package's SnmpTrap; any other AbstractSnmpTrap
		// throws ClassCastException here.
		SnmpTrap trap = (SnmpTrap) snmpTrap;
		logger.info("device {} issued a trap: {}", trap.getSourceId(), trap.getTrapOid());

		if (snmpTrapConfig != null && snmpTrapConfig.getSeverity() == SnmpTrapSeverity.CLEARED)
		{
			clearAlert(getAlertId(trap, snmpTrapConfig), trap.getSourceId(), AlertSeverity.NORMAL);
		}
		else
		{
			reportAlert(trap, snmpTrapConfig);
		}
	}

}
