package com.e2e.stingray.snmp.service;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.snmp.collectors.SnmpCollector;

import java.util.List;

public class DefaultSnmpDeviceCollectionService implements SnmpDeviceCollectionService {

    @Override
    public void runAvailabilityCollection(SnmpCollector snmpCollector, List<Device> devices) {

    }

    @Override
    public void runAPCollection(SnmpCollector snmpCollector, CollectionSchedule schedule, List<Device> devices) {

    }

    @Override
    public void runDeviceCollection(SnmpCollector snmpCollector, CollectionSchedule schedule, List<Device> devices) {

    }
}
