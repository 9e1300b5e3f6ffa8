package com.e2e.stingray.snmp.collectors;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.List;

/**
 * An {@link com.e2e.stingray.core.data.model.collection.Collector} that
 * performs SNMP based collection on Aps.
 */
public class ApCollector extends SnmpCollector {

    /**
     * Hands the whole device list and the schedule to the service in a single call.
     */
    @Override
    public void run(CollectionSchedule schedule, List<Device> devices) {
        collectionService.runAPCollection(this, schedule, devices);
    }

}
