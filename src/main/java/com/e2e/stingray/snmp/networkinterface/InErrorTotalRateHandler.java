/*
 * Combines the interface's three stored inbound rates through the inherited totalErrRate, passes
 * the result through validateMetric, and stores it as IN_ERROR_TOTAL_RATE.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.DiscoveryContextFunctor;

import java.util.Arrays;

class InErrorTotalRateHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        // IN_ERRORS_RATE, IN_DISCARDS_RATE and IN_UNKNOWN_PROTOS_RATE must already be stored. The
        // performance lists arrange this by placing this handler after all three.
        networkInterface.setData(CoreDeviceData.IN_ERROR_TOTAL_RATE,
                DiscoveryContextFunctor.validateMetric(totalErrRate(Arrays.asList(
                        networkInterface.getDataAsDouble(CoreDeviceData.IN_ERRORS_RATE),
                        networkInterface.getDataAsDouble(CoreDeviceData.IN_DISCARDS_RATE),
                        networkInterface.getDataAsDouble(CoreDeviceData.IN_UNKNOWN_PROTOS_RATE))
                        , snmpContext)));
    }
}
