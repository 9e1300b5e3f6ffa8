/*
 * Runs the back end's collectors against the SNMP test agent and checks what they write onto the
 * stored devices. The test agent is started first. A Weld container then starts with an inline
 * device list and SNMP settings. Each test runs a collector on devices fetched from the
 * DeviceService, then fetches them again and reads the collected values from that fresh copy.
 */
package com.e2e.stingray.snmp.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.snmp.ServiceContainer;
import com.e2e.stingray.snmp.SnmpAgent;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Collections and availability run by the collectors in the started back end against the test
 * agent on 127.0.0.1.
 */
class DeviceCollectorTest {

    private static final String DEVICES = "["
            + "{\"id\": \"agent\", \"managedService\": \"snmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.1\","
            + " \"MAC_ADDRESS\": \"00:00:00:00:00:01\", \"SNMP_CREDENTIAL\": \"public\", \"SNMP_VERSION\": \"V2c\"}},"
            + "{\"id\": \"no-agent\", \"managedService\": \"snmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.2\","
            + " \"SNMP_CREDENTIAL\": \"public\", \"SNMP_VERSION\": \"V2c\"}},"
            + "{\"id\": \"wrong-community\", \"managedService\": \"snmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.1\","
            + " \"SNMP_CREDENTIAL\": \"wrong\", \"SNMP_VERSION\": \"V1\"}},"
            + "{\"id\": \"no-sysobject\", \"managedService\": \"snmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.1\","
            + " \"SNMP_CREDENTIAL\": \"nosysobject\", \"SNMP_VERSION\": \"V2c\"}},"
            + "{\"id\": \"printer\", \"managedService\": \"icmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.3\"}}]";

    private static WeldContainer container;
    private static DeviceService deviceService;

    @BeforeAll
    static void start() throws Exception {
        SnmpAgent.start();
        // The container takes its configuration files as name-to-content pairs. The modelNumbers
        // entry pairs an OID with the model name net-snmp, which is the model the agent's
        // collection is expected to produce.
        container = ServiceContainer.start(Map.of("devices.json", DEVICES,
                "SnmpConfiguration.json", "{\"timeout\": 1000, \"sameHostRequestInterval\": 10}",
                "SnmpServiceConfiguration.json", "{\"modelNumbers\": [\"1.3.6.1.4.1.8072|net-snmp\"]}"));
        deviceService = container.select(DeviceService.class).get();
    }

    @AfterAll
    static void stop() {
        container.close();
    }

    /**
     * Reads the device's current state from the service; the tests call this again after every
     * collection instead of reusing an earlier copy.
     */
    private static Device device(String id) {
        return deviceService.retrieveDevice(id);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> interfaces(Device device) {
        // The interface list is stored untyped under NETWORK_INTERFACES, so the cast is unchecked;
        // in each entry, the data key holds the interface's own values.
        return (List<Map<String, Object>>) device.getData(CoreDeviceData.NETWORK_INTERFACES);
    }

    private static Map<?, ?> upInterface(Device device) {
        // Returns the first interface whose data map has ADMIN_STATUS UP. orElseThrow fails the
        // test with NoSuchElementException when no interface is up. A missing NETWORK_INTERFACES
        // list fails earlier, with a NullPointerException from stream().
        return interfaces(device).stream().map(i -> (Map<?, ?>) i.get("data"))
                .filter(i -> "UP".equals(i.get("ADMIN_STATUS"))).findFirst().orElseThrow();
    }

    @Test
    void configurationCollectionRecordsTheSystemGroupAndInterfaces() {
        // The schedule named generic-configuration is what produces the system group and interface
        // data checked below; the performance test uses the same collector with another schedule
        // name.
        new DeviceCollector().run(new CollectionSchedule("generic-configuration"), Arrays.asList(device("agent")));

        Device agent = device("agent");
        assertNotNull(agent.getDataAsString(CoreDeviceData.NAME));
        // The agent's collected model is the name paired with the OID in modelNumbers.
        assertEquals("net-snmp", agent.getDataAsString(CoreDeviceData.MODEL_NUMBER));
        // without a sysObjectID the model is the generic one
        new DeviceCollector().run(new CollectionSchedule("generic-configuration"), Arrays.asList(device("no-sysobject")));
        // no-sysobject talks to the same agent on the same address; only its community differs,
        // and that alone gives it the Generic model.
        assertEquals("Generic", device("no-sysobject").getDataAsString(CoreDeviceData.MODEL_NUMBER));
        // The location and the STATUS_OK status are read from the agent copy fetched before the
        // no-sysobject run, so they show that run's results for agent.
        assertEquals("lab", agent.getDataAsString(CoreDeviceData.DEVICE_LOCATION));
        assertEquals("STATUS_OK", agent.getDataAsString(CoreDeviceData.SNMP_STATUS));
        List<Map<String, Object>> interfaces = interfaces(agent);
        // TOTAL_NETWORK_INTERFACES counts the stored list, so it matches what remains after any
        // interface is left out.
        assertEquals(interfaces.size(), agent.getDataAsInteger(CoreDeviceData.TOTAL_NETWORK_INTERFACES));
        assertFalse(interfaces.isEmpty());
        for (Map<String, Object> networkInterface : interfaces) {
            Map<?, ?> data = (Map<?, ?>) networkInterface.get("data");
            // No stored interface has the description lo, and each one has both an IF_TYPE and an
            // IANA_TYPE.
            assertFalse("lo".equals(data.get("DESCRIPTION")));
            assertNotNull(data.get("IF_TYPE"));
            assertNotNull(data.get("IANA_TYPE"));
        }
    }

    @Test
    void performanceCollectionGivesRatesOnTheSecondPoll() throws Exception {
        CollectionSchedule schedule = new CollectionSchedule("generic-performance");
        // DeviceSerialCollector makes the first poll. A rate needs an earlier sample, so no
        // IN_OCTETS_RATE is stored yet.
        new DeviceSerialCollector().run(schedule, Arrays.asList(device("agent")));
        assertNull(upInterface(device("agent")).get("IN_OCTETS_RATE"));
        // The 1.5 s pause separates the two samples, so the counter difference is taken over a
        // nonzero interval.
        Thread.sleep(1500);
        // The second poll uses a new DeviceCollector, a different class from the first run. The
        // earlier sample is therefore kept outside both collector objects.
        new DeviceCollector().run(schedule, Arrays.asList(device("agent")));

        Device agent = device("agent");
        // A performance poll also stores the device status, the uptime and, for each interface,
        // OPER_STATUS and SPEED.
        assertEquals("Operational", agent.getDataAsString(CoreDeviceData.DEVICE_STATUS));
        assertTrue(agent.getDataAsLong(CoreDeviceData.UPTIME) >= 0);
        Map<?, ?> second = upInterface(agent);
        assertNotNull(second.get("OPER_STATUS"));
        assertNotNull(second.get("SPEED"));
        assertNotNull(second.get("IN_OCTETS_RATE"));
        assertNotNull(second.get("OUT_OCTETS_RATE"));
    }

    @Test
    void unansweredCollectionLeavesOnlyTheSnmpStatus() {
        // wrong-community uses V1 with a community the agent does not accept, so its requests go
        // unanswered.
        new DeviceCollector().run(new CollectionSchedule("generic-configuration"), Arrays.asList(device("wrong-community")));

        Device device = device("wrong-community");
        // Only the SNMP status is written; NAME and ROLE stay null and are not set to blanks.
        assertEquals("STATUS_ERROR", device.getDataAsString(CoreDeviceData.SNMP_STATUS));
        assertNull(device.getData(CoreDeviceData.NAME));
        assertNull(device.getData(CoreDeviceData.ROLE));
    }

    @Test
    void availabilityRecordsIcmpAndSnmpReachability() {
        // Captures errors logged anywhere during the run: an appender with an ERROR threshold on
        // the root log4j logger writes into this StringWriter.
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        appender.setThreshold(Level.ERROR);
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);
        try {
            // The schedule argument is null. Availability runs on four devices at once: one
            // answered by the agent, one with no SNMP agent, one with a community the agent does
            // not accept, and one ICMP-only device.
            new AvailabilityCollector().run(null, Arrays.asList(device("agent"), device("no-agent"),
                    device("wrong-community"), device("printer")));
        } finally {
            // The appender is removed in finally, so it stops capturing after this test even if
            // the run throws.
            org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
        }

        assertTrue(device("agent").getDataAsBoolean(CoreDeviceData.REACHABLE_BY_SNMP));
        assertTrue(device("no-agent").getDataAsBoolean(CoreDeviceData.REACHABLE_BY_ICMP));
        assertFalse(device("no-agent").getDataAsBoolean(CoreDeviceData.REACHABLE_BY_SNMP));
        assertEquals("STATUS_ERROR", device("wrong-community").getDataAsString(CoreDeviceData.SNMP_STATUS));
        // a device without SNMP credentials gets its ICMP result, and no SNMP request is tried
        assertTrue(device("printer").getDataAsBoolean(CoreDeviceData.REACHABLE_BY_ICMP));
        assertFalse(device("printer").getDataAsBoolean(CoreDeviceData.REACHABLE_BY_SNMP));
        assertEquals("STATUS_UNKNOWN", device("printer").getDataAsString(CoreDeviceData.SNMP_STATUS));
        // None of the unreachable or SNMP-less devices may produce an ERROR log entry.
        assertEquals("", log.toString());
    }
}
