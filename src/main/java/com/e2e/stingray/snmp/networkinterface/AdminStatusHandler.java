/*
 * Reads ifAdminStatus for the interface's IF_INDEX as an InterfaceAdminStatus through the
 * inherited snmp field, and stores it as ADMIN_STATUS.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.InterfaceAdminStatus;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

class AdminStatusHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        // IF_INDEX must already be set; for index 2 the key is "ifAdminStatus.2".
        networkInterface.setData(CoreDeviceData.ADMIN_STATUS, snmp.findEnumVar(InterfaceAdminStatus.class, "ifAdminStatus." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX)));
    }
}
