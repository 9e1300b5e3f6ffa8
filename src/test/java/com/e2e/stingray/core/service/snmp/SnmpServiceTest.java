package com.e2e.stingray.core.service.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.SnmpAutoDiscoveryRequest;
import com.e2e.stingray.core.data.model.snmp.SnmpConfigurationRequest;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.snmp.ServiceContainer;
import com.e2e.stingray.snmp.SnmpAgent;
import com.e2e.stingray.snmp.changemanagement.SnmpConfigurationService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Discovery through the started back end: the agent on 127.0.0.1, none on 127.0.0.2, and on
 * 127.0.0.3 an agent that Debian's sshd (on 127.0.0.3:2222) starts when SNMP is enabled.
 */
class SnmpServiceTest {

    /**
     * Base path for the enabled agent's persistent dir, its log and its pid file. stop() reads the
     * .pid file to kill it.
     */
    private static final String ENABLED_AGENT = "/tmp/stingray-enabled-snmpd";
    private static final String CHANGE_CONFIGS = "{\"enable-snmp\": {"
            + "\"_class\": \"com.e2e.stingray.core.data.model.changemanagement.SshChangeConfig\","
            + " \"commands\": {\"enableSnmpV2c\": [\"MIBS= /usr/sbin/snmpd -C --rocommunity=public --rwcommunity=private"
            + " --persistentDir=" + ENABLED_AGENT + " -Lf " + ENABLED_AGENT + ".log -p " + ENABLED_AGENT
            + ".pid udp:127.0.0.3:16161\"]}},"
            + " \"system\": {\"_class\": \"com.e2e.stingray.core.data.model.changemanagement.SnmpChangeConfig\","
            + " \"data\": {\"contact\": {\"oid\": \"sysContact.0\", \"dataType\": \"STRING\"}}}}";
    /**
     * Registers an enabler named "ssh" that runs the enable-snmp change config and then waits for
     * SNMP to answer.
     */
    private static final String ENABLERS = "{\"snmpEnablers\": {\"ssh\": {\"changeConfig\": \"enable-snmp\","
            + " \"waitForSnmp\": true, \"waitTime\": 30}}}";

    private static WeldContainer container;
    private static Process sshd;

    /**
     * Runs a command on the test's own stdin and stdout and waits for it to end. Its exit code is
     * ignored, so a failing step only shows up later.
     */
    private static void run(String... command) throws Exception {
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    @BeforeAll
    static void start() throws Exception {
        SnmpAgent.start();
        // Creates the login only when id fails, so a rerun on the same machine does not fail on an
        // existing user.
        run("sh", "-c", "id stingray-ssh || useradd -M -d /tmp -s /bin/sh stingray-ssh");
        // The password set here is the one the second test sends as sshPassword. /run/sshd is made
        // because sshd will not start without it.
        run("sh", "-c", "echo stingray-ssh:enable-snmp | chpasswd && mkdir -p /run/sshd");
        File hostKey = new File("target/ssh_host_key");
        // The host key is made once under target/ with no passphrase and then reused on later
        // runs.
        if (!hostKey.exists()) {
            run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", hostKey.getPath());
        }
        // -D keeps sshd in the foreground, so this Process is the daemon itself and destroy()
        // stops it. -e sends its log to stderr, which inheritIO shows.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", new File("target/test-classes/sshd_config")
                .getAbsolutePath(), "-h", hostKey.getAbsolutePath()).inheritIO().start();
        container = ServiceContainer.start(Map.of("devices.json", "[{\"id\": \"core-rtr\", \"managedService\": \"snmp\","
                + " \"data\": {\"IP_ADDRESS\": \"127.0.0.1\"}}]", "change-configs.json", CHANGE_CONFIGS,
                "SnmpServiceConfiguration.json", ENABLERS,
                "SnmpConfiguration.json", "{\"timeout\": 1000, \"sameHostRequestInterval\": 10}"));
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the back end first, then sshd. The pid file exists only if the enabler really
        // started the second agent.
        container.close();
        sshd.destroy();
        File pid = new File(ENABLED_AGENT + ".pid");
        if (pid.exists()) {
            run("kill", Files.readString(pid.toPath()).trim());
        }
    }

    /**
     * Runs a discovery through the container's SnmpService, then returns every stored snmp device,
     * the seeded ones and any new ones alike.
     */
    private static List<Device> discover(String request) throws Exception {
        container.select(SnmpService.class).get()
                .discoverDevices(ConfigurationService.MAPPER.readValue(request, SnmpAutoDiscoveryRequest.class));
        return container.select(DeviceService.class).get().retrieveDevicesByService("snmp");
    }

    /**
     * Matches on the IP_ADDRESS data. The list is empty when no device has that address and holds
     * more than one if the address was stored twice.
     */
    private static List<Device> find(List<Device> devices, String ip) {
        return devices.stream().filter(d -> ip.equals(d.getDataAsString(CoreDeviceData.IP_ADDRESS))).collect(Collectors.toList());
    }

    @Test
    void discoveryAddsTheHostsWithAnAgentAndUpdatesTheKnownOnes() throws Exception {
        List<Device> devices = discover("{\"ipAddresses\": [\"127.0.0.1\", \"127.0.0.2\"], \"communities\": [\"public\"]}");

        List<Device> atAgent = find(devices, "127.0.0.1");
        assertEquals(1, atAgent.size());
        // Still exactly one device with the seeded id, so discovery updated the known device
        // instead of adding a second, and it stored the community that answered.
        assertEquals("core-rtr", atAgent.get(0).getId());
        assertEquals("public", atAgent.get(0).getDataAsString(CoreDeviceData.SNMP_CREDENTIAL));
        assertTrue(find(devices, "127.0.0.2").isEmpty());
    }

    @Test
    void snmpIsEnabledOverSshOnlyWithTheRightLogin() throws Exception {
        String request = "{\"ipAddresses\": [\"127.0.0.3\"], \"communities\": [\"public\"], \"port\": 16161,"
                + " \"snmpEnabler\": \"ssh\", \"sshUser\": \"stingray-ssh\", \"sshPort\": 2222, \"sshTimeout\": 10000,"
                + " \"sshPassword\": \"%s\"}";
        // With the wrong password the SSH login fails, no agent is started and discovery finds
        // nothing at 127.0.0.3. The right password follows.
        assertTrue(find(discover(String.format(request, "wrong")), "127.0.0.3").isEmpty());

        // get(0) throws if the enabled agent was not found.
        Device enabled = find(discover(String.format(request, "enable-snmp")), "127.0.0.3").get(0);
        // The port from the request is stored on the new device.
        assertEquals(16161, enabled.getDataAsInteger(CoreDeviceData.PORT));
        // the running back end manages the new device at once
        container.select(SnmpConfigurationService.class).get().changeConfig(ConfigurationService.MAPPER.readValue(
                "{\"devices\": [\"" + enabled.getId() + "\"], \"snmpWriteCredentials\": [\"private\"],"
                + " \"snmpWriteVersions\": [\"V2c\"], \"changeConfig\": \"system\","
                + " \"configChange\": {\"data\": \"contact\", \"value\": \"enabled\"}}", SnmpConfigurationRequest.class));
        // Reads sysContact.0 back with net-snmp's snmpget. -Oqv prints only the value, and a
        // string value comes out in quotes.
        Process snmpget = new ProcessBuilder("snmpget", "-Oqv", "-v2c", "-c", "public", "127.0.0.3:16161", "1.3.6.1.2.1.1.4.0").start();
        assertEquals("\"enabled\"", new String(snmpget.getInputStream().readAllBytes()).trim());
    }
}
