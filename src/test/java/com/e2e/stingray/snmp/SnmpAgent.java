/*
 * Starts one net-snmp snmpd for the whole test JVM and records that it runs by the pid file the
 * daemon writes. Every test that needs an agent calls start(). Only the first call launches snmpd,
 * and a shutdown hook kills it and removes the pid file when the JVM exits.
 */
package com.e2e.stingray.snmp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Runs Debian's snmpd for the tests with src/test/resources/snmpd.conf, on 127.0.0.1 only.
 */
public class SnmpAgent {

    /**
     * Its existence means an agent is already running. Its content is the pid the shutdown hook
     * kills.
     */
    private static final File PID_FILE = new File("target/snmpd.pid");

    /**
     * Starts the agent unless it already runs; it stays up for the rest of the test run.
     */
    public static synchronized void start() throws IOException, InterruptedException {
        // Later calls return at once. synchronized keeps two test classes from launching the
        // daemon together.
        if (PID_FILE.exists()) {
            return;
        }
        String conf = new File("target/test-classes/snmpd.conf").getAbsolutePath();
        ProcessBuilder builder = new ProcessBuilder("snmpd", "-C", "-c", conf, "-Lf", "target/snmpd.log", "-p",
                PID_FILE.getAbsolutePath()).inheritIO();
        // An empty MIBS is set only for this process.
        builder.environment().put("MIBS", "");
        // snmpd puts itself in the background, so the launched process ends quickly, and a nonzero
        // exit means the daemon did not come up.
        if (builder.start().waitFor() != 0) {
            throw new IOException("snmpd did not start, see target/snmpd.log");
        }
        // Waits up to 50 × 100 ms = 5 s for the pid file. If it is still missing, readAllBytes
        // below throws.
        for (int i = 0; i < 50 && !PID_FILE.exists(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        String pid = new String(Files.readAllBytes(PID_FILE.toPath())).trim();
        // Removing the pid file at exit lets the next run start a fresh agent.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
            PID_FILE.delete();
        }));
    }
}
