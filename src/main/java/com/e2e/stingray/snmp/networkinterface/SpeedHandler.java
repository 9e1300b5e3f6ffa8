/*
 * Reads ifSpeed for the interface's stored index as a Long and stores it as SPEED, even when it is
 * null. UtilizationHandler skips any interface whose speed is null or not positive.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

class SpeedHandler extends NetworkInterfacePropertyHandler {

	@Override
	public void execute(final SnmpContext snmpContext, final NetworkInterface networkInterface) {
		final Long speed = snmp.findVarAsLong(IF_SPEED + "." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX));
		networkInterface.setData(CoreDeviceData.SPEED, speed);
	}
}
