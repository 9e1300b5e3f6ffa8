/*
 * Sets IS_BACKUP from the context's "isBackupDevice" entry when "isAP" holds Boolean.TRUE, and to
 * FALSE otherwise.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

class IsBackupHandler extends NetworkInterfacePropertyHandler {

    @Override
    public void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        // isBackupDevice is cast to Boolean, so a non-Boolean value there throws
        // ClassCastException.
        networkInterface.setData(CoreDeviceData.IS_BACKUP, snmpContext.get("isAP") == Boolean.TRUE ? (Boolean) snmpContext.get("isBackupDevice") : Boolean.FALSE);
    }
}
