/*
 * Collects configuration data for a Cisco LAN device: it marks the device as a LANDevice and, if
 * SNMP succeeded, records its location, contact and model number along with the interface list
 * built by DeviceCollectionUtils for CISCO_CONFIGURATION.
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
import java.util.Optional;

public class CiscoConfigCollection extends AbstractCollection {

    public CiscoConfigCollection(SnmpContext snmpContext, SnmpFunctor snmp) {
        super(snmpContext, snmp);
    }

    @Override
    protected void collectData() {
        // The role is set before the SNMP status check, so a device that fails to respond still
        // carries it.
        device.setData(CoreDeviceData.ROLE, "LANDevice");

        if(hasSnmpError()) {
            return;
        }

        device.setData(CoreDeviceData.DEVICE_LOCATION, snmp.findVarAsString("sysLocation.0"));
        device.setData(CoreDeviceData.DEVICE_CONTACT, snmp.findVarAsString("sysContact.0"));
        // The model number falls back to "Cisco" when this OID has no value.
        device.setData(CoreDeviceData.MODEL_NUMBER, Optional.ofNullable(snmp.findVarAsString("1.3.6.1.2.1.47.1.1.1.1.2.1")).orElse("Cisco"));

        List<NetworkInterface> networkInterfaces = new ArrayList<>();
        networkInterfaces.addAll(DeviceCollectionUtils.handleNetworkInterface(CommonNetworkInterfaceHandleType.CISCO_CONFIGURATION, device, snmpContext));
        device.setData(CoreDeviceData.NETWORK_INTERFACES, networkInterfaces);
        device.setData(CoreDeviceData.TOTAL_NETWORK_INTERFACES, networkInterfaces.size());
    }

}
