/*
 * Stores the integer ifMtu value for the interface's IF_INDEX as MTU, read through the inherited
 * snmp field; IF_INDEX must be set first.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

class MtuHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        networkInterface.setData(CoreDeviceData.MTU, snmp.findVarAsInt("ifMtu." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX)));
    }
}
