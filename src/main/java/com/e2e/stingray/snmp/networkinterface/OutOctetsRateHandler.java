/*
 * Stores the outbound octet rate of one interface. The rate comes from
 * DeviceCollectionUtils.getRate for the device MAC and the counter name joined with the index (for
 * example ifOutOctets.3), and it passes through validateMetric before being stored.
 * UtilizationHandler reads it later.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.DiscoveryContextFunctor;
import com.e2e.stingray.snmp.util.DeviceCollectionUtils;

class OutOctetsRateHandler extends NetworkInterfacePropertyHandler {

	@Override
	public void execute(final SnmpContext snmpContext, final NetworkInterface networkInterface) {
		networkInterface.setData(CoreDeviceData.OUT_OCTETS_RATE, DiscoveryContextFunctor.validateMetric(DeviceCollectionUtils.getRate(snmp,
				snmpContext.getAsString(DEVICE_MACADDRESS), IF_OUT_OCTETS + "." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX))));
	}
}
