package com.e2e.stingray.snmp.collectors;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.Collections;
import java.util.List;

/**
 * A {@link com.e2e.stingray.core.data.model.collection.Collector} that
 * performs serial SNMP based collection on a set of devices.
 */
public class DeviceSerialCollector extends SnmpCollector {

    @Override
    public void run(CollectionSchedule schedule, List<Device> devices) {
        // One service call per device, each with a one-element list and the same schedule; an
        // empty list makes no calls.
        devices.forEach(d -> collectionService.runDeviceCollection(this, schedule, Collections.singletonList(d)));
    }

}
