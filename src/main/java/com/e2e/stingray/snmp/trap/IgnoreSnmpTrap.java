/*
 * Trap action that raises no alert and records nothing; it only builds the trap message and logs
 * it at debug level.
 */
package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.core.data.model.snmp.AbstractSnmpTrap;
import com.e2e.stingray.core.data.model.snmp.SnmpTrapConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgnoreSnmpTrap extends AbstractSnmpTrapAction
{
	private static final Logger logger = LoggerFactory.getLogger(IgnoreSnmpTrap.class);

	public void execute(AbstractSnmpTrap snmpTrap, SnmpTrapConfig snmpTrapConfig)
	{
		// ignore the SNMP trap, only logging it at debug level
		SnmpTrap trap = (SnmpTrap) snmpTrap;
		// The message is built as a call argument, so interpolation runs even when debug logging
		// is disabled.
		logger.debug("device {} issued a trap: {}", trap.getSourceId(), getTrapMessage(trap, snmpTrapConfig));
	}

}
