/*
 * Combines the interface's OUT_ERRORS_RATE and OUT_DISCARDS_RATE through totalErrRate, which also
 * adds them to the context's running total, then stores the validated sum. Both rate handlers must
 * run earlier; otherwise their values are null and get skipped, so errors of 0.2 alone give 0.2.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.DiscoveryContextFunctor;

import java.util.Arrays;

class OutErrorTotalRateHandler extends NetworkInterfacePropertyHandler {

	@Override
	public void execute(final SnmpContext snmpContext, final NetworkInterface networkInterface) {
		networkInterface.setData(CoreDeviceData.OUT_ERROR_TOTAL_RATE, DiscoveryContextFunctor.validateMetric(
				totalErrRate(Arrays.asList(networkInterface.getDataAsDouble(CoreDeviceData.OUT_ERRORS_RATE),
						networkInterface.getDataAsDouble(CoreDeviceData.OUT_DISCARDS_RATE)), snmpContext)));
	}

}
