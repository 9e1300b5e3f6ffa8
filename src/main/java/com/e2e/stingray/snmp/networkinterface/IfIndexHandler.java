/*
 * Replaces IF_INDEX with the ifIndex value found under the interface's current IF_INDEX, so
 * IF_INDEX must already be set; index 4 reads "ifIndex.4".
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

class IfIndexHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        networkInterface.setData(CoreDeviceData.IF_INDEX, snmp.findVarAsInt("ifIndex." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX)));
    }
}
