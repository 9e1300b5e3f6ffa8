/*
 * Collects performance data for a generic LAN device. After the SNMP status check it records
 * uptime, the interfaces built for GENERIC_LAN_PERFORMANCE and the interface counters from the
 * context, and it marks the device "Operational" only when at least one interface was returned.
 */
package com.e2e.stingray.snmp.collections;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.networkinterface.CommonNetworkInterfaceHandleType;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.SnmpFunctor;
import com.e2e.stingray.snmp.util.DeviceCollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class GenericPerfCollection extends AbstractCollection {

    public GenericPerfCollection(SnmpContext snmpContext, SnmpFunctor snmp) {
        super(snmpContext, snmp);
    }

    @Override
    public void collectData() {
        if(hasSnmpError()) {
            return;
        }

        setUptime();
        List<NetworkInterface> networkInterfaces = new ArrayList<>();
        networkInterfaces.addAll(DeviceCollectionUtils.handleNetworkInterface(CommonNetworkInterfaceHandleType.GENERIC_LAN_PERFORMANCE, device, snmpContext));
        device.setData(CoreDeviceData.NETWORK_INTERFACES, networkInterfaces);
        device.setData(CoreDeviceData.TOTAL_NETWORK_INTERFACES, networkInterfaces.size());
        setInterfaceStats();

        // With no interfaces, DEVICE_STATUS is not written at all.
        if(networkInterfaces.size() > 0) {
            device.setData(CoreDeviceData.DEVICE_STATUS, "Operational");
        }
    }

}
