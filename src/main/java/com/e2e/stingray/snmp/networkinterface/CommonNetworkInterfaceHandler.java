/*
 * Handler used by every common handle type. It processes an interface unless the inherited ifDescr
 * matcher reports a match for "lo".
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

public class CommonNetworkInterfaceHandler extends NetworkInterfaceHandler {

    public CommonNetworkInterfaceHandler(InterfaceHandleType interfaceHandleType, Device device, SnmpContext snmp) {
        super(interfaceHandleType, device, snmp);

    }

    @Override
    protected boolean needToProcessCurrentNetworkInterfaceDependOnDevice() {
        // Add names here to exclude more interfaces; returning false means the current interface
        // is not processed.
        String [] excludeInterface = {"lo"};
        if (matchInterfaceByIfDescr(excludeInterface)) {
            return false;
        }
        return true;
    }
}
