/*
 * Runs one auto discovery. It builds SNMP credentials from the request, hands the request's
 * addresses to a DiscoveryRunner that pings them and probes them over SNMP through the discovery
 * pipeline, waits for the results and stores each supported device. Storing goes through
 * DeviceService first, which merges with any stored entry, and the merged device is then read back
 * and passed to SnmpDeviceService, so both hold the same view.
 */
package com.e2e.stingray.core.service.snmp;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.SnmpAutoDiscoveryRequest;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.core.service.icmp.ICMPExecutor;
import com.e2e.stingray.core.service.icmp.ICMPParameters;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.configuration.SnmpDiscoveryConfig;
import com.e2e.stingray.snmp.configuration.SnmpServiceProperties;
import com.e2e.stingray.snmp.console.DiscoveryRunner;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.pipeline.SnmpDiscoveryPipeline;
import com.e2e.stingray.snmp.pipeline.SnmpPipelineFactory;
import com.e2e.stingray.snmp.pipeline.SnmpResults;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.e2e.stingray.snmp.service.SnmpDeviceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers devices over ICMP and SNMP with the discovery profiles, and adds each eligible host
 * as an snmp device.
 */
@ApplicationScoped
public class SnmpService {

    private static final Logger logger = LoggerFactory.getLogger(SnmpService.class);
    // timeout, ping delay, retry timeout, retry interval, retry attempts, threads, initial delay
    public static final ICMPParameters ICMP_PARAMETERS = new ICMPParameters(2000, 10, 2000, 500, 1, 10, 0);

    @Inject
    private SnmpPipelineFactory pipelineFactory;
    @Inject
    @SnmpDiscoveryConfig
    private SnmpRunner snmpRunner;
    @Inject
    private SnmpServiceProperties snmpServiceProperties;
    @Inject
    private DeviceService deviceService;
    @Inject
    private SnmpDeviceService snmpDeviceService;

    public void discoverDevices(SnmpAutoDiscoveryRequest request) {
        // Credentials are built from the request's communities and user ids for the request's
        // port.
        List<SnmpUser> users = snmpServiceProperties.getSnmpUsers(request.getCommunities(), request.getUserIds(),
                request.getPort());
        SnmpDiscoveryPipeline pipeline = pipelineFactory.createDiscoveryPipeline();
        pipeline.setDiscoveryRequest(request);
        DiscoveryRunner discoveryRunner = new DiscoveryRunner().setDiscoveryPipeline(pipeline).setSnmpRunner(snmpRunner)
                .setIcmpExecutor(new ICMPExecutor());
        try {
            // The addresses are copied into a new list, so the run works on its own list rather
            // than the request's collection.
            SnmpResults results = discoveryRunner.run(new ArrayList<>(request.getIpAddresses()), users,
                    new ArrayList<>(), ICMP_PARAMETERS);
            // Contexts are read only after await returns.
            results.await();
            for (SnmpContext context : results.getDevicesCompletedQ()) {
                if (context.isDeviceSupported()) {
                    // A host already known keeps its own id.
                    Device known = snmpDeviceService.getDeviceByIp(context.getHostAddress());
                    // A host not known yet takes its IP address as its id.
                    Device device = new Device(known == null ? context.getHostAddress() : known.getId());
                    device.setManagedService("snmp");
                    device.setData(CoreDeviceData.IP_ADDRESS, context.getHostAddress());
                    // The credential stored is the id of the first SNMP user on the context.
                    device.setData(CoreDeviceData.SNMP_CREDENTIAL, context.getSnmpUsers().get(0).getId());
                    device.setData(CoreDeviceData.SNMP_VERSION, context.getSnmpVersion());
                    device.setData(CoreDeviceData.PORT, context.getSnmpPort());
                    // updateDevice merges into any stored entry and keeps the data keys this
                    // discovery does not set. The device is read back so that SnmpDeviceService
                    // gets the merged entry, not the partial one built here.
                    deviceService.updateDevice(device);
                    snmpDeviceService.addOrUpdateDevice(deviceService.retrieveDevice(device.getId()));
                    logger.info("Discovered SNMP device {}", context.getHostAddress());
                }
            }
        } catch (IOException e) {
            // An IOException from the run ends the whole discovery; devices stored before it stay
            // stored.
            logger.error("Discovery failed", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns; contexts not yet processed are not stored.
            Thread.currentThread().interrupt();
        }
    }
}
