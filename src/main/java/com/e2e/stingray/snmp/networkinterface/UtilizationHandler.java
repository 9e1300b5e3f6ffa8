/*
 * Derives a utilization percentage from the larger of the interface's inbound and outbound octet
 * rates and its speed, so it must run after the octet-rate and speed handlers.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

class UtilizationHandler extends NetworkInterfacePropertyHandler {

	@Override
	public void execute(final SnmpContext snmpContext, final NetworkInterface networkInterface) {

		final Double inRate = networkInterface.getDataAsDouble(CoreDeviceData.IN_OCTETS_RATE);
		final Double outRate = networkInterface.getDataAsDouble(CoreDeviceData.OUT_OCTETS_RATE);

		// Nothing is stored when both rates are null, or when the speed is null or not positive;
		// the speed check also keeps the division below from dividing by zero.
		if ((inRate != null || outRate != null) && networkInterface.getDataAsLong(CoreDeviceData.SPEED) != null
				&& networkInterface.getDataAsLong(CoreDeviceData.SPEED) > 0) {
			final Long speed = networkInterface.getDataAsLong(CoreDeviceData.SPEED);
			Double rate;
			if (inRate == null) {
				rate = outRate;
			} else if (outRate == null) {
				rate = inRate;
			} else {
				// For example, in 1000 and out 2500 octets per second at speed 100000 give rate
				// 2500, and 800*2500/100000 gives 20 percent.
				rate = (outRate > inRate) ? outRate : inRate;
			}

			// octets to bits (x8), expressed as a percentage of the interface speed (x100)
			Double utilRes = 800.0 * rate / speed;
			// A rate that would exceed the link speed is clamped to 100 percent.
			if (utilRes > 100) {
				utilRes = 100.0;
			}
			networkInterface.setData(CoreDeviceData.UTILIZATION, utilRes);
		}
	}
}
