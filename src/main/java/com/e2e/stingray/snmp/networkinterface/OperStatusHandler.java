/*
 * Reads ifOperStatus for the interface's stored ifIndex (for example ifOperStatus.3) as an
 * InterfaceOperStatus value and stores it as OPER_STATUS. It relies on the ifIndex being set on
 * the interface before the property handlers run.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.InterfaceOperStatus;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

class OperStatusHandler extends NetworkInterfacePropertyHandler {

	@Override
	public void execute(final SnmpContext snmpContext, final NetworkInterface networkInterface) {
		networkInterface.setData(CoreDeviceData.OPER_STATUS,
				snmp.findEnumVar(InterfaceOperStatus.class, IF_OPER_STATUS + "." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX)));
	}
}
