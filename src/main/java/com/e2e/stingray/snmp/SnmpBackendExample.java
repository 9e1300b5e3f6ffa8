/*
 * Parses the command, boots the back end through SnmpBackendMain.start and looks up the bean the
 * command needs. It feeds that bean JSON arguments read with the shared mapper and prints the
 * results as pretty JSON. Each command reads its arguments by position, and the container is
 * closed afterwards even when the command throws.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.core.data.model.backup.SnmpDeviceBackupRequest;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.ChangeTemplate;
import com.e2e.stingray.core.data.model.changemanagement.SnmpChangeRequest;
import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.collection.Collector;
import com.e2e.stingray.core.data.model.configuration.SnmpTrapConfiguration;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.SnmpAutoDiscoveryRequest;
import com.e2e.stingray.core.data.model.snmp.SnmpConfigurationRequest;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.core.service.snmp.SnmpService;
import com.e2e.stingray.snmp.backup.SnmpDeviceBackupJob;
import com.e2e.stingray.snmp.changemanagement.RunSnmpChangeRequest;
import com.e2e.stingray.snmp.changemanagement.SnmpConfigurationService;
import com.e2e.stingray.snmp.service.SnmpDeviceService;
import com.e2e.stingray.snmp.trap.SnmpTrapService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.weld.environment.se.WeldContainer;

/**
 * Plays the platform's part from the command line: starts the back end, makes one call into it,
 * prints what came back and stops.
 */
public class SnmpBackendExample {

    private static final ObjectMapper MAPPER = ConfigurationService.MAPPER;
    private static final String USAGE = "usage: SnmpBackendExample collect COLLECTOR COLLECTION_ID DEVICE_ID..."
            + " | change REQUEST_JSON | run-change CHANGE_REQUEST_JSON CHANGE_TEMPLATE_JSON DEVICE_ID | discover REQUEST_JSON"
            + " | test-trap TRAP_CONFIGURATION_JSON MESSAGE | backup REQUEST_JSON";

    public static void main(String[] args) throws Exception {
        // Every command needs at least one argument, so a command given alone becomes the empty
        // string and prints the usage.
        String command = args.length > 1 ? args[0] : "";
        // The command is checked before the container starts, so a wrong command costs no startup.
        if (!Arrays.asList("collect", "change", "run-change", "discover", "test-trap", "backup").contains(command)) {
            System.out.println(USAGE);
            return;
        }
        WeldContainer container = SnmpBackendMain.start();
        try {
            DeviceService deviceService = container.select(DeviceService.class).get();
            switch (command) {
            case "collect":
                List<Device> devices = new ArrayList<>();
                // Device ids start at the fourth argument; args[1] is the collector class's simple
                // name in the collectors package and args[2] is the collection id.
                for (String id : Arrays.copyOfRange(args, 3, args.length)) {
                    devices.add(deviceService.retrieveDevice(id));
                }
                // The named class is loaded and built through its no-argument constructor, and it
                // must implement Collector.
                Collector collector = (Collector) Class.forName("com.e2e.stingray.snmp.collectors." + args[1])
                        .getDeclaredConstructor().newInstance();
                collector.run(new CollectionSchedule(args[2]), devices);
                // Devices are read back after the run so that what the collection stored is
                // printed.
                for (Device device : devices) {
                    print(deviceService.retrieveDevice(device.getId()));
                }
                break;
            case "change":
                try {
                    container.select(SnmpConfigurationService.class).get()
                            .changeConfig(MAPPER.readValue(args[1], SnmpConfigurationRequest.class));
                    System.out.println("changed");
                } catch (ChangeManagementServiceException e) {
                    // A rejected change prints the exception's error instead of a stack trace.
                    System.out.println(e.getError());
                }
                break;
            case "run-change":
                ChangeResultDetail result = new ChangeResultDetail();
                // The run fills in the result object, which is printed afterwards; the device
                // comes from SnmpDeviceService by the fourth argument.
                container.select(RunSnmpChangeRequest.class).get().run(
                        MAPPER.readValue(args[1], SnmpChangeRequest.class),
                        MAPPER.readValue(args[2], ChangeTemplate.class), "example",
                        container.select(SnmpDeviceService.class).get().getDevice(args[3]), result);
                print(result);
                break;
            case "discover":
                container.select(SnmpService.class).get()
                        .discoverDevices(MAPPER.readValue(args[1], SnmpAutoDiscoveryRequest.class));
                // Prints every stored device managed by snmp, not only those found by this run.
                print(deviceService.retrieveDevicesByService("snmp"));
                break;
            case "test-trap":
                System.out.println(container.select(SnmpTrapService.class).get()
                        .sendTrap(MAPPER.readValue(args[1], SnmpTrapConfiguration.class), args[2]));
                break;
            // Only backup can reach this branch, since the command was checked against the list
            // above; the job runs on this thread.
            default:
                SnmpDeviceBackupJob job = new SnmpDeviceBackupJob();
                job.setRequest(MAPPER.readValue(args[1], SnmpDeviceBackupRequest.class));
                job.execute();
            }
        } finally {
            // Runs even when the command failed, so the container never outlives the command.
            container.close();
        }
    }

    private static void print(Object value) throws Exception {
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value));
    }
}
