/*
 * Collects performance data for a Cisco device. After an SNMP status check it records uptime, CPU
 * load with several fallback OIDs, and memory pool figures. It then records the interfaces built
 * by DeviceCollectionUtils for CISCO_PERFORMANCE and the interface counters taken from the
 * context, and it marks the device operational only when at least one interface was returned.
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

public class CiscoPerfCollection extends AbstractCollection {

    public CiscoPerfCollection(SnmpContext snmpContext, SnmpFunctor snmp) {
        super(snmpContext, snmp);
    }

    @Override
    public void collectData() {
        if(hasSnmpError()) {
            return;
        }

        setUptime();
        setCpuData();
        setMemoryData();
        List<NetworkInterface> networkInterfaces = new ArrayList<>();
        networkInterfaces.addAll(DeviceCollectionUtils.handleNetworkInterface(CommonNetworkInterfaceHandleType.CISCO_PERFORMANCE, device, snmpContext));
        device.setData(CoreDeviceData.NETWORK_INTERFACES, networkInterfaces);
        device.setData(CoreDeviceData.TOTAL_NETWORK_INTERFACES, networkInterfaces.size());
        setInterfaceStats();

        // With no interfaces, DEVICE_STATUS is left unset rather than given a non-operational
        // value.
        if(networkInterfaces.size() > 0) {
            device.setData(CoreDeviceData.DEVICE_STATUS, "Operational");
        }
    }

    /**
     * Each OID is tried in turn, and the next one is read only when the previous one gave null; if
     * all three are missing, null is stored.
     */
    private void setCpuData() {
        Double cpu = snmp.findVarAsDouble("1.3.6.1.4.1.9.9.109.1.1.1.1.8.1"); // cpmCPUTotal5minRev
        if(cpu == null) {
            cpu = snmp.findVarAsDouble("1.3.6.1.4.1.9.9.109.1.1.1.1.5.1"); // cpmCPUTotal5min
            if(cpu == null) {
                String cpuString = snmp.findVarAsString("1.3.6.1.4.1.9.2.1.58.0"); // avgBusy5
                if (cpuString != null) {
                    // A value that is not numeric makes Double.valueOf throw, and that exception
                    // leaves collectData without being caught.
                    cpu = Double.valueOf(cpuString);
                }
            }
        }

        device.setData(CoreDeviceData.CPU_AVG_BUSY, cpu);
    }

    private void setMemoryData() {
        Double memFree = snmp.findVarAsDouble("1.3.6.1.4.1.9.9.48.1.1.1.6.1");           // ciscoMemoryPoolFree
        if(memFree == null) {
            memFree = snmp.findVarAsDouble("1.3.6.1.4.1.9.2.1.8.0");                 // freeMem
        }
        if (memFree != null) {
            device.setData(CoreDeviceData.MEM_POOL_FREE, memFree);
            
            // The used figure is always read from ciscoMemoryPoolUsed, even when the free figure
            // came from the freeMem fallback.
            Double used = snmp.findVarAsDouble("1.3.6.1.4.1.9.9.48.1.1.1.5.1");      // ciscoMemoryPoolUsed
            if (used != null && used > 0) {
                device.setData(CoreDeviceData.MEM_POOL_USED, used);
                
                // For example, 300 free and 100 used gives 25% used and 75% free. Requiring used >
                // 0 keeps the divisor positive even when the free figure is zero.
                double usedPct = (100.0 * used) / (memFree + used);
                device.setData(CoreDeviceData.MEM_POOL_USED_PERCENT, usedPct);
                device.setData(CoreDeviceData.MEM_POOL_FREE_PERCENT, 100.0 - usedPct);
            }
        }
    }

}
