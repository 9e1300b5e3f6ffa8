/*
 * Stores the outbound error rate of one interface. DeviceCollectionUtils.getRate receives the
 * functor, the device MAC from the context and the counter name joined with the interface index
 * (for example ifOutErrors.3), and its result is stored without validation.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.util.DeviceCollectionUtils;

class OutErrorsRateHandler extends NetworkInterfacePropertyHandler {

	@Override
	public void execute(final SnmpContext snmpContext, final NetworkInterface networkInterface) {
		networkInterface.setData(CoreDeviceData.OUT_ERRORS_RATE, DeviceCollectionUtils.getRate(snmp, snmpContext.getAsString(DEVICE_MACADDRESS),
				IF_OUT_ERRORS + "." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX)));
	}
}
