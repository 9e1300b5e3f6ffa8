package com.e2e.stingray.snmp.collectors;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.Collections;
import java.util.List;

/**
 * A {@link com.e2e.stingray.core.data.model.collection.Collector} that
 * performs serial SNMP and ICMP availability collection on a set of devices.
 *
 * NOTE: this collector can be used to interrogate devices that do not have a
 * device type.
 */
public class AvailabilitySerialCollector extends SnmpCollector {

    @Override
    public void run(CollectionSchedule schedule, List<Device> devices) {
        // One service call per device, each with a one-element list, in list order; an empty list
        // makes no calls at all.
        devices.forEach(d -> collectionService.runAvailabilityCollection(this, Collections.singletonList(d)));
    }

}
