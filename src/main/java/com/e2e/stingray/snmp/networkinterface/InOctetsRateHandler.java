/*
 * Computes the inbound octet rate with DeviceCollectionUtils.getRate and, unlike the plain rate
 * handlers, passes it through validateMetric before storing it as IN_OCTETS_RATE.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.DiscoveryContextFunctor;
import com.e2e.stingray.snmp.util.DeviceCollectionUtils;

class InOctetsRateHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        // The device MAC comes from "deviceMacAddress"; IF_INDEX 3 yields the key "ifInOctets.3".
        networkInterface.setData(CoreDeviceData.IN_OCTETS_RATE,
            DiscoveryContextFunctor.validateMetric(DeviceCollectionUtils.getRate(snmp, snmpContext.getAsString("deviceMacAddress"), "ifInOctets." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX))));
    }
}
