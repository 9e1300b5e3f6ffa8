package com.e2e.stingray.snmp.service;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.snmp.collectors.SnmpCollector;

import java.util.List;

/**
 * This service collects data using SNMP
 */
public interface SnmpDeviceCollectionService {

    /**
     * Perform availability for supplied list of SNMP devices
     *
     * @param snmpCollector
     * @param devices devices to collect configuration
     */
    void runAvailabilityCollection(SnmpCollector snmpCollector, List<Device> devices);

    /**
     * Run AP devices collection
     *
     * @param snmpCollector
     * @param schedule
     * @param devices list of supplied WAP for this job.
     */
    void runAPCollection(SnmpCollector snmpCollector, CollectionSchedule schedule, List<Device> devices);

    /**
     * Run device collection
     *
     * @param snmpCollector
     * @param schedule
     * @param devices list of supplied devices for this job.
     */
    void runDeviceCollection(SnmpCollector snmpCollector, CollectionSchedule schedule, List<Device> devices);

}
