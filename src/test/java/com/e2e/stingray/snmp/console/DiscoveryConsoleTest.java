/*
 * Runs the discovery console as a separate Java process against the SNMP test agent and checks the
 * text it prints. Two tests check the counts in the results table for a range of three addresses.
 * The third checks the usage text printed when a required option is missing. The agent is started
 * once before all tests.
 */
package com.e2e.stingray.snmp.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.snmp.SnmpAgent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console in a child JVM against the test agent on 127.0.0.1, with no agent on 127.0.0.2-3.
 */
class DiscoveryConsoleTest {

    @BeforeAll
    static void startAgent() throws Exception {
        SnmpAgent.start();
    }

    /**
     * Launches the java binary from this JVM's java.home with the same class path, and merges
     * stderr into stdout so usage errors appear in the returned text. All output is read before
     * waiting, and the process must exit within two minutes.
     */
    private static String runConsole(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), DiscoveryConsole.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        return output;
    }

    @Test
    void eligibleOnlyWhereTheAgentAnswersTheCommunity() throws Exception {
        String output = runConsole("-ips", "127.0.0.1-3", "-c", "public", "-tS", "1000");
        // ICMP tried/responded/timed out, SNMP tried/responded/timed out, eligible/ineligible
        assertTrue(output.contains("+     3 +         3 +         0 ++     3 +         1 +         2 ++        1 +          2+"),
                output);
    }

    @Test
    void wrongCommunityFindsNothingEligible() throws Exception {
        String output = runConsole("-ips", "127.0.0.1-3", "-c", "wrong", "-tS", "1000", "-p");
        // With the wrong community no address is eligible, so all 3 are counted as ineligible.
        assertTrue(output.contains("++        0 +          3+"), output);
    }

    @Test
    void usageErrorPrintsTheUsage() throws Exception {
        // Without -c, the console prints the required-option error and its usage examples, and
        // stops before any results table.
        String output = runConsole("-ips", "127.0.0.1");
        assertTrue(output.contains("Option \"-community (-c)\" is required"), output);
        assertTrue(output.contains("Example discoveries"), output);
        assertEquals(-1, output.indexOf("Discovery results"));
    }
}
