/*
 * Feeds devices through SNMP collection pipelines and writes the results back to the device
 * service. Each run builds one SnmpContext per device and fills it through setUp with the device's
 * SNMP user and identifying values. It then hands all contexts to collect, which runs the named
 * profile and blocks until the results arrive. The availability run first pings primary IPs and
 * builds contexts only for addresses that returned a ping result. The AP and device runs resolve
 * addresses directly and differ only in the isAP flag.
 */
package com.e2e.stingray.snmp.service;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.core.service.icmp.ICMPContext;
import com.e2e.stingray.core.service.icmp.ICMPExecutor;
import com.e2e.stingray.core.service.icmp.ICMPResponseQueueInterface;
import com.e2e.stingray.core.service.snmp.SnmpService;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.changemanagement.SnmpConfigurationService;
import com.e2e.stingray.snmp.collectors.SnmpCollector;
import com.e2e.stingray.snmp.configuration.SnmpCollectionConfig;
import com.e2e.stingray.snmp.pipeline.SnmpCollectionPipeline;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.pipeline.SnmpHostQueue;
import com.e2e.stingray.snmp.pipeline.SnmpPipelineFactory;
import com.e2e.stingray.snmp.pipeline.SnmpResults;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a collection profile through the collection pipeline on each device and writes what it
 * collects back to the device service.
 */
public class DefaultSnmpDeviceCollectionService implements SnmpDeviceCollectionService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultSnmpDeviceCollectionService.class);
    /**
     * Collection id of the profile that runAvailabilityCollection runs.
     */
    static final String AVAILABILITY_COLLECTION = "availability";

    @Inject
    private SnmpPipelineFactory pipelineFactory;
    @Inject
    @SnmpCollectionConfig
    private SnmpRunner snmpRunner;
    @Inject
    private SnmpConfigurationService snmpConfigurationService;
    @Inject
    private SnmpDeviceService snmpDeviceService;
    @Inject
    private DeviceService deviceService;

    @Override
    public void runAvailabilityCollection(SnmpCollector snmpCollector, List<Device> devices) {
        Map<String, ICMPContext> pings = new HashMap<>();
        try {
            // Each primary IP is pinged once even when several devices share it, because distinct
            // drops repeats before the list reaches the pinger.
            ICMPResponseQueueInterface queue = new ICMPExecutor().pingHosts(
                    devices.stream().map(snmpDeviceService::getPrimaryIp).distinct().collect(Collectors.toList()),
                    SnmpService.ICMP_PARAMETERS);
            // Drains the response queue into a map keyed by host address; a null from next ends
            // the loop even while mightHaveNext is still true.
            while (queue.mightHaveNext()) {
                ICMPContext ping = queue.next();
                if (ping == null) {
                    break;
                }
                pings.put(ping.getHostAddress(), ping);
            }
        } catch (InterruptedException e) {
            // On interruption the flag is restored and the method returns without updating any
            // device, so this run writes no availability data.
            Thread.currentThread().interrupt();
            return;
        }
        List<SnmpContext> contexts = new ArrayList<>();
        for (Device device : devices) {
            // The lookup uses the device's primary IP string, so a device is included only when
            // that string equals a ping's host address; devices without a ping result are left out
            // of the collection.
            ICMPContext ping = pings.get(snmpDeviceService.getPrimaryIp(device));
            if (ping != null) {
                SnmpContext context = new SnmpContext(ping);
                setUp(context, device);
                contexts.add(context);
            }
        }
        for (SnmpContext context : collect(AVAILABILITY_COLLECTION, contexts)) {
            // Results are matched back to devices by serialNumber, which setUp filled with the
            // device id; a new Device carrying only that id and the three availability values is
            // what goes to updateDevice.
            Device device = new Device(context.getAsString("serialNumber"));
            device.setData(CoreDeviceData.REACHABLE_BY_ICMP, context.isReachableByIcmp());
            device.setData(CoreDeviceData.REACHABLE_BY_SNMP, context.isReachableBySnmp());
            device.setData(CoreDeviceData.SNMP_STATUS, context.getSnmpStatus());
            deviceService.updateDevice(device);
        }
    }

    @Override
    public void runAPCollection(SnmpCollector snmpCollector, CollectionSchedule schedule, List<Device> devices) {
        runCollection(schedule.getCollectionId(), devices, true);
    }

    @Override
    public void runDeviceCollection(SnmpCollector snmpCollector, CollectionSchedule schedule, List<Device> devices) {
        runCollection(schedule.getCollectionId(), devices, false);
    }

    private void runCollection(String collectionId, List<Device> devices, boolean isAP) {
        List<SnmpContext> contexts = new ArrayList<>();
        for (Device device : devices) {
            try {
                // getByName accepts a literal address or a host name; one that cannot be resolved
                // throws UnknownHostException, and only that device is skipped.
                SnmpContext context = new SnmpContext(InetAddress.getByName(snmpDeviceService.getPrimaryIp(device)));
                setUp(context, device);
                // isAP is the only value that differs between runAPCollection and
                // runDeviceCollection.
                context.put("isAP", isAP);
                contexts.add(context);
            } catch (UnknownHostException e) {
                logger.warn("Skipping device {}: unknown address", device.getId(), e);
            }
        }
        for (SnmpContext context : collect(collectionId, contexts)) {
            // The profile's post operation leaves the collected device; without an SNMP answer
            // only the status is recorded.
            Device device = (Device) context.get("device");
            if (device == null) {
                device = new Device(context.getAsString("serialNumber"));
                device.setData(CoreDeviceData.SNMP_STATUS, context.getSnmpStatus());
            }
            deviceService.updateDevice(device);
        }
    }

    /**
     * Gives the context the device's SNMP users and the values the collections read.
     */
    private void setUp(SnmpContext context, Device device) {
        // When getSnmpUser returns null the context gets an empty user list rather than a list
        // holding null.
        SnmpUser user = snmpConfigurationService.getSnmpUser(device.getDataAsString(CoreDeviceData.SNMP_CREDENTIAL),
                device.getDataAsEnum(CoreDeviceData.SNMP_VERSION), device.getDataAsInteger(CoreDeviceData.PORT));
        context.setSnmpUsers(user == null ? Collections.emptyList() : Collections.singletonList(user));
        context.put("serialNumber", device.getId());
        // deviceIPAddress comes from the context, so in the availability run it is the pinged host
        // address and in the other runs it is the resolved primary IP.
        context.put("deviceIPAddress", context.getHostAddress());
        context.put("deviceMacAddress", device.getDataAsString(CoreDeviceData.MAC_ADDRESS));
        context.put("backupDeviceIPAddress", snmpDeviceService.getBackupIp(device));
        context.put("backupDeviceMacAddress", snmpDeviceService.getBackupMac(device));
        context.put("deviceModel", device.getDataAsString(CoreDeviceData.MODEL));
        context.put("deviceRole", device.getDataAsString(CoreDeviceData.ROLE));
    }

    /**
     * Runs the collection profile on every context and waits until each is done.
     */
    private Collection<SnmpContext> collect(String collectionId, List<SnmpContext> contexts) {
        SnmpCollectionPipeline pipeline = pipelineFactory.createCollectionPipeline(collectionId);
        // Initializes the pipeline with a queue over all contexts and the shared runner, then
        // executes it and waits on the returned results.
        pipeline.initialize(new SnmpHostQueue(contexts), snmpRunner);
        SnmpResults results = pipeline.execute();
        try {
            results.await();
        } catch (InterruptedException e) {
            // An interrupted wait restores the flag and still returns the completed collection as
            // it stands, so callers update only the devices it holds at that moment.
            Thread.currentThread().interrupt();
        }
        return results.getDevicesCompletedQ();
    }
}
