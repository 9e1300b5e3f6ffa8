/*
 * Stores the raw ifType value for the interface as IANA_TYPE, read as a string through the
 * inherited snmp field. LanInterfaceTypeHandler reads the same key as an integer.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

class IanaTypeHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        networkInterface.setData(CoreDeviceData.IANA_TYPE, snmp.findVarAsString("ifType." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX)));
    }
}
