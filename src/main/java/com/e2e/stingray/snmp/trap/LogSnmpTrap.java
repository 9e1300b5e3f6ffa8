/*
 * Trap action that raises no alert and only logs the source and the interpolated or raw trap
 * message at info level.
 */
package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.core.data.model.snmp.AbstractSnmpTrap;
import com.e2e.stingray.core.data.model.snmp.SnmpTrapConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogSnmpTrap extends AbstractSnmpTrapAction
{
	private static final Logger logger = LoggerFactory.getLogger(LogSnmpTrap.class);

	public void execute(AbstractSnmpTrap snmpTrap, SnmpTrapConfig snmpTrapConfig)
	{
		SnmpTrap trap = (SnmpTrap) snmpTrap;
		logger.info("device {} issued a trap: {}", trap.getSourceId(), getTrapMessage(trap, snmpTrapConfig));
	}

}
