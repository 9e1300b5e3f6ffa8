package com.e2e.stingray.snmp.collectors;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.List;

/**
 * A {@link com.e2e.stingray.core.data.model.collection.Collector} that
 * performs parallel SNMP and ICMP availability collection on a set of devices.
 *
 * NOTE: this collector can be used to interrogate devices that do not have a
 * device type.
 */
public class AvailabilityCollector extends SnmpCollector {

    @Override
    public void run(CollectionSchedule schedule, List<Device> devices) {
        // The schedule is not passed on; availability collection here depends only on this
        // collector and the device list.
        collectionService.runAvailabilityCollection(this, devices);
    }

}
