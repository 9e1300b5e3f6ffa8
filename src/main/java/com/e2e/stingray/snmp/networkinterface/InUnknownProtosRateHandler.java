/*
 * Computes the rate of inbound packets with unknown protocols using DeviceCollectionUtils.getRate
 * and stores it as IN_UNKNOWN_PROTOS_RATE.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.util.DeviceCollectionUtils;

class InUnknownProtosRateHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        // The device MAC comes from the context's "deviceMacAddress" entry; IF_INDEX 3 yields the
        // key "ifInUnknownProtos.3".
        networkInterface.setData(CoreDeviceData.IN_UNKNOWN_PROTOS_RATE,
            DeviceCollectionUtils.getRate(snmp, snmpContext.getAsString("deviceMacAddress"), "ifInUnknownProtos." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX)));
    }
}
