/*
 * Computes the inbound discard rate for the interface with DeviceCollectionUtils.getRate and
 * stores it as IN_DISCARDS_RATE.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.util.DeviceCollectionUtils;

class InDiscardsRateHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        // The device MAC comes from the context's "deviceMacAddress" entry; IF_INDEX 3 yields the
        // key "ifInDiscards.3".
        networkInterface.setData(CoreDeviceData.IN_DISCARDS_RATE,
            DeviceCollectionUtils.getRate(snmp, snmpContext.getAsString("deviceMacAddress"), "ifInDiscards." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX)));
    }
}
