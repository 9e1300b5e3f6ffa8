package com.e2e.stingray.snmp.collectors;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.List;

/**
 * A {@link com.e2e.stingray.core.data.model.collection.Collector} that
 * performs parallel SNMP based collection on a set of devices.
 */
public class DeviceCollector extends SnmpCollector {

    @Override
    public void run(CollectionSchedule schedule, List<Device> devices) {
        // The full list goes to the service in one call; the serial variant instead calls once per
        // device.
        collectionService.runDeviceCollection(this, schedule, devices);
    }

}
