/*
 * Tests the trap path end to end with the snmptrap and snmptrapd command-line tools. snmptrapd
 * runs as a child process and logs every trap it receives to a file. The container starts with two
 * devices and a trap configuration, and snmptrap sends traps to the back end's listener. Tests
 * then poll the AlertService for the alert a trap should raise or clear, and poll snmptrapd's log
 * for alerts the back end forwards. Every check on an outcome goes through await, because traps
 * are handled after the send returns.
 */
package com.e2e.stingray.snmp.trap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.core.data.model.alert.Alert;
import com.e2e.stingray.core.data.model.alert.AlertSeverity;
import com.e2e.stingray.core.data.model.configuration.SnmpTrapConfiguration;
import com.e2e.stingray.core.service.alert.AlertService;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.snmp.ServiceContainer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Traps received by the started back end on 127.0.0.1:16162, alerts forwarded to Debian's
 * snmptrapd on 127.0.0.1:16163, and test traps sent to both.
 */
class SnmpTrapTest {

    /**
     * This v3 user is the listener's trapUser and also, in the last test, the sender of the v3
     * test trap. Its auth and privacy settings match the snmptrap -a, -A, -x and -X arguments
     * below.
     */
    private static final String V3_USER = "\"userName\": \"trapuser\", \"authType\": \"SHA\", \"authPassword\": \"authpass123\","
            + " \"privacyType\": \"AES\", \"privacyPassword\": \"privpass123\"";
    private static final String TRAPS = "{\"trapPort\": 16162, \"trapCommunity\": \"public\", \"trapUser\": {" + V3_USER + "},"
            + " \"forwardExternalAlerts\": true, \"ipAddresses\": [\"127.0.0.1\"], \"port\": 16163,"
            + " \"enterpriseOid\": \"1.3.6.1.4.1.99.1\", \"traps\": ["
            + "{\"trapOid\": \"1.3.6.1.4.1.99.0.1\", \"name\": \"linkFlap\", \"group\": \"link\", \"alertId\": \"link\","
            + " \"severity\": \"MAJOR\", \"message\": \"$trap on $device\"},"
            + "{\"trapOid\": \"1.3.6.1.4.1.99.0.2\", \"name\": \"linkOk\", \"group\": \"link\", \"alertId\": \"link\","
            + " \"severity\": \"CLEARED\"},"
            + "{\"trapOid\": \"1.3.6.1.6.3.1.1.5.3\", \"name\": \"linkDown\", \"group\": \"v1\", \"severity\": \"MINOR\","
            + " \"message\": \"$trap\"},"
            + "{\"trapOid\": \"1.3.6.1.4.1.99.0.3\", \"name\": \"secure\", \"group\": \"v3\", \"severity\": \"CRITICAL\","
            + " \"message\": \"$trap\"},"
            + "{\"trapOid\": \"1.3.6.1.4.1.99.2.60\", \"name\": \"test\", \"group\": \"test\", \"severity\": \"INFO\","
            + " \"message\": \"$trap\"},"
            + "{\"trapOid\": \"1.3.6.1.4.1.99.0.4\", \"name\": \"logged\", \"group\": \"log\", \"severity\": \"MAJOR\","
            + " \"message\": \"$trap\", \"action\": \"com.e2e.stingray.snmp.trap.LogSnmpTrap\"},"
            + "{\"trapOid\": \"1.3.6.1.4.1.99.7.1\", \"name\": \"v1specific\", \"group\": \"v1\", \"severity\": \"MAJOR\","
            + " \"message\": \"$trap\"},"
            + "{\"trapOid\": \"1.3.6.1.4.1.99.0.6\", \"name\": \"relayed\", \"group\": \"relay\", \"severity\": \"MINOR\","
            + " \"message\": \"$trap\"},"
            + "{\"trapOid\": \"1.3.6.1.4.1.99.0.5\", \"name\": \"marker\", \"group\": \"marker\", \"severity\": \"INFO\","
            + " \"message\": \"$trap\"}]}";
    private static final String DEVICES = "[{\"id\": \"router-1\", \"managedService\": \"snmp\","
            + " \"data\": {\"IP_ADDRESS\": \"127.0.0.1\", \"NAME\": \"router one\"}},"
            + "{\"id\": \"router-9\", \"managedService\": \"snmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.9\"}}]";
    /**
     * The log is deleted before snmptrapd starts, so checks never match text from an earlier run.
     */
    private static final File TRAPD_LOG = new File("target/snmptrapd.log");

    private static WeldContainer container;
    private static AlertService alerts;
    private static Process snmptrapd;

    @BeforeAll
    static void start() throws Exception {
        TRAPD_LOG.delete();
        ProcessBuilder trapd = new ProcessBuilder("snmptrapd", "-f", "-On", "-Lf", TRAPD_LOG.getPath(), "-C", "-c",
                "target/test-classes/snmptrapd.conf", "udp:127.0.0.1:16163");
        // An empty MIBS stops the tool from loading MIB modules, so OIDs stay numeric, matching
        // the numeric OIDs the checks search for.
        trapd.environment().put("MIBS", "");
        snmptrapd = trapd.start();
        container = ServiceContainer.start(Map.of("devices.json", DEVICES, "SnmpTrapConfiguration.json", TRAPS));
        alerts = container.select(AlertService.class).get();
    }

    @AfterAll
    static void stop() {
        container.close();
        snmptrapd.destroy();
    }

    /**
     * Runs snmptrap with the same empty MIBS, sends its output to the test's console, and fails
     * the test if it exits with a nonzero code.
     */
    private static void snmptrap(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("snmptrap"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        builder.environment().put("MIBS", "");
        assertEquals(0, builder.start().waitFor());
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), and returns the first value that is
     * neither null nor false. After that it returns one last reading, which the caller's assertion
     * then fails on.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        return value.get();
    }

    private static boolean trapdLogged(String text) {
        try {
            // A missing or unreadable log counts as not logged, so the caller simply polls again.
            return TRAPD_LOG.exists() && Files.readString(TRAPD_LOG.toPath()).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void configuredTrapRaisesAlertForwardedUntilItsClearingTrap() throws Exception {
        // An empty uptime argument lets snmptrap fill in its own value; the trap OID alone selects
        // the linkFlap entry.
        snmptrap("-v", "2c", "-c", "public", "127.0.0.1:16162", "", "1.3.6.1.4.1.99.0.1");
        Alert alert = await(() -> alerts.retrieveActiveAlert("trap:link:link", "router-1"));
        assertEquals(AlertSeverity.MAJOR, alert.getSeverity());
        // $trap is replaced by the trap's name, while $device is left as written.
        assertEquals("linkFlap on $device", alert.getMessage());
        // The forwarded alert appears in snmptrapd's log under the forwarding enterpriseOid with
        // .60 appended, with the message and router-1's NAME.
        assertTrue(await(() -> trapdLogged("1.3.6.1.4.1.99.1.60") && trapdLogged("linkFlap on $device")));
        assertTrue(trapdLogged("router one"));

        snmptrap("-v", "2c", "-c", "public", "127.0.0.1:16162", "", "1.3.6.1.4.1.99.0.2");
        // linkOk clears the linkFlap alert, and forwarding the clear logs the enterpriseOid with
        // .70 appended.
        assertTrue(await(() -> alerts.retrieveActiveAlert("trap:link:link", "router-1") == null));
        assertTrue(await(() -> trapdLogged("1.3.6.1.4.1.99.1.70")));
    }

    @Test
    void v1AndV3AuthPrivTrapsAreAcceptedOtherCredentialsAndLoggedTrapsRaiseNoAlert() throws Exception {
        // generic trap 2 (linkDown) is 1.3.6.1.6.3.1.1.5.3
        snmptrap("-v", "1", "-c", "public", "127.0.0.1:16162", "1.3.6.1.4.1.99", "127.0.0.1", "2", "0", "");
        // linkDown has no alertId, so its trap OID completes the alert id.
        assertEquals(AlertSeverity.MINOR, await(() -> alerts.retrieveActiveAlert("trap:v1:1.3.6.1.6.3.1.1.5.3", "router-1")).getSeverity());
        // enterprise-specific: the enterprise OID and the specific trap id
        snmptrap("-v", "1", "-c", "public", "127.0.0.1:16162", "1.3.6.1.4.1.99.7", "127.0.0.1", "6", "1", "");
        assertEquals(AlertSeverity.MAJOR, await(() -> alerts.retrieveActiveAlert("trap:v1:1.3.6.1.4.1.99.7.1", "router-1")).getSeverity());
        // snmpTrapAddress names the device the trap is about; snmpTrapEnterprise after the trap OID,
        // as in a converted v1 trap, leaves the trap OID as it is
        snmptrap("-v", "2c", "-c", "public", "127.0.0.1:16162", "", "1.3.6.1.4.1.99.0.6", "1.3.6.1.6.3.18.1.3.0", "a", "127.0.0.9",
                "1.3.6.1.6.3.1.1.4.3.0", "o", "1.3.6.1.4.1.99");
        assertEquals("relayed", await(() -> alerts.retrieveActiveAlert("trap:relay:1.3.6.1.4.1.99.0.6", "router-9")).getMessage());

        // No alert comes from an unaccepted community, from a v3 trap that is authenticated but
        // not encrypted, or from logged, whose action class handles it instead.
        snmptrap("-v", "2c", "-c", "wrong", "127.0.0.1:16162", "", "1.3.6.1.4.1.99.0.3");
        snmptrap("-v", "3", "-u", "trapuser", "-l", "authNoPriv", "-a", "SHA", "-A", "authpass123", "-e", "0x8000000001020304",
                "127.0.0.1:16162", "", "1.3.6.1.4.1.99.0.3");
        snmptrap("-v", "2c", "-c", "public", "127.0.0.1:16162", "", "1.3.6.1.4.1.99.0.4");
        // traps are handled in the order they arrive: once the marker has its alert, the ones
        // before it are done
        snmptrap("-v", "2c", "-c", "public", "127.0.0.1:16162", "", "1.3.6.1.4.1.99.0.5");
        // Only the marker's alert is awaited; the two assertNull checks depend on it being handled
        // last.
        await(() -> alerts.retrieveActiveAlert("trap:marker:1.3.6.1.4.1.99.0.5", "router-1"));
        assertNull(alerts.retrieveActiveAlert("trap:v3:1.3.6.1.4.1.99.0.3", "router-1"));
        assertNull(alerts.retrieveActiveAlert("trap:log:1.3.6.1.4.1.99.0.4", "router-1"));

        // The same user with AES privacy is accepted. Its CRITICAL alert shows the authPriv level
        // gets through where authNoPriv did not.
        snmptrap("-v", "3", "-u", "trapuser", "-l", "authPriv", "-a", "SHA", "-A", "authpass123", "-x", "AES", "-X",
                "privpass123", "-e", "0x8000000001020304", "127.0.0.1:16162", "", "1.3.6.1.4.1.99.0.3");
        assertEquals(AlertSeverity.CRITICAL, await(() -> alerts.retrieveActiveAlert("trap:v3:1.3.6.1.4.1.99.0.3", "router-1")).getSeverity());
    }

    @Test
    void testTrapReachesTheDestinationsInEveryVersion() throws Exception {
        SnmpTrapService trapService = container.select(SnmpTrapService.class).get();
        for (String version : List.of("V1", "V2c")) {
            // For V1 and V2c, a test trap is sent to snmptrapd on 16163 and must appear in its log
            // with the message text.
            SnmpTrapConfiguration config = ConfigurationService.MAPPER.readValue("{\"snmpVersion\": \"" + version
                    + "\", \"ipAddresses\": [\"127.0.0.1\"], \"port\": 16163, \"enterpriseOid\": \"1.3.6.1.4.1.99.3\"}",
                    SnmpTrapConfiguration.class);
            assertTrue(trapService.sendTrap(config, "hello " + version));
            assertTrue(await(() -> trapdLogged("hello " + version)));
        }
        // snmptrapd needs each v3 sender's engine id beforehand, so the v3 test trap goes to the
        // back end's own listener, whose user it is.
        SnmpTrapConfiguration config = ConfigurationService.MAPPER.readValue("{\"snmpVersion\": \"V3\", \"user\": {"
                + V3_USER + "}, \"ipAddresses\": [\"127.0.0.1\"], \"port\": 16162, \"enterpriseOid\": \"1.3.6.1.4.1.99.2\"}",
                SnmpTrapConfiguration.class);
        // The v3 test trap under enterpriseOid 1.3.6.1.4.1.99.2 arrives as 1.3.6.1.4.1.99.2.60,
        // which the test entry maps, and its $trap message becomes test.
        assertTrue(trapService.sendTrap(config, "hello V3"));
        assertEquals("test", await(() -> alerts.retrieveActiveAlert("trap:test:1.3.6.1.4.1.99.2.60", "router-1")).getMessage());
    }
}
