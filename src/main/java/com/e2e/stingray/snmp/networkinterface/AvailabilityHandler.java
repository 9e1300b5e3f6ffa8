/*
 * Counts admin-up interfaces in the shared SnmpContext and sets AVAILABILITY from the operational
 * status. It relies on ADMIN_STATUS and OPER_STATUS having been stored by earlier handlers.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.InterfaceAdminStatus;
import com.e2e.stingray.core.data.model.networkinterface.InterfaceOperStatus;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

class AvailabilityHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        if (networkInterface.getDataAsEnum(CoreDeviceData.ADMIN_STATUS) == InterfaceAdminStatus.UP) {
            Integer adminUpCount = (Integer) snmpContext.get("adminUpCount");
            // The "adminUpCount" entry becomes 1 on the first admin-up interface and grows by one
            // for each later one in the same context.
            snmpContext.put("adminUpCount", adminUpCount == null ? 1 : ++adminUpCount);
            // AVAILABILITY is left unset when admin status is not UP, or when operational status
            // is null or neither UP nor DOWN.
            if (networkInterface.getDataAsEnum(CoreDeviceData.OPER_STATUS) != null) {
                if (networkInterface.getDataAsEnum(CoreDeviceData.OPER_STATUS) == InterfaceOperStatus.UP) {
                    networkInterface.setData(CoreDeviceData.AVAILABILITY, 100.00);
                } else if (networkInterface.getDataAsEnum(CoreDeviceData.OPER_STATUS) == InterfaceOperStatus.DOWN) {
                    networkInterface.setData(CoreDeviceData.AVAILABILITY, 0.00);
                }
            }
        }
    }
}
