/*
 * Computes the inbound error rate for the interface with DeviceCollectionUtils.getRate and stores
 * it as IN_ERRORS_RATE.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.util.DeviceCollectionUtils;

class InErrorsRateHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        // The device MAC comes from the context's "deviceMacAddress" entry; IF_INDEX 3 yields the
        // key "ifInErrors.3".
        networkInterface.setData(CoreDeviceData.IN_ERRORS_RATE,
                DeviceCollectionUtils.getRate(snmp, snmpContext.getAsString("deviceMacAddress"), "ifInErrors." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX)));
    }
}
