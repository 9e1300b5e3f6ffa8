/*
 * Starts the real back end for tests. It writes the given config files into a fresh temp dir,
 * points the stingray.config property at that dir, and then calls SnmpBackendMain.start.
 * writeConfig has to run before the start, because the property and the files must already be in
 * place.
 */
package com.e2e.stingray.snmp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jboss.weld.environment.se.WeldContainer;

/**
 * The back end started as its main starts it, on a config dir of the test's own.
 */
public class ServiceContainer {

    public static final String DEVICES = "[\n"
            + "{\"id\": \"router-1\", \"managedService\": \"snmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.1\","
            + " \"MAC_ADDRESS\": \"00:11:22:33:44:01\", \"BACKUP_DEVICE\": \"router-1b\"}},\n"
            + "{\"id\": \"router-1b\", \"managedService\": \"snmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.4\","
            + " \"MAC_ADDRESS\": \"00:11:22:33:44:02\", \"IS_ACTIVE\": false}},\n"
            + "{\"id\": \"switch-1\", \"managedService\": \"snmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.2\"}},\n"
            + "{\"id\": \"printer-1\", \"managedService\": \"icmp\", \"data\": {\"IP_ADDRESS\": \"127.0.0.3\"}}\n"
            + "]";

    /**
     * @param files config file name to content
     */
    public static Path writeConfig(Map<String, String> files) throws IOException {
        // Every call makes a new directory, so tests never share config files. Nothing here
        // deletes it.
        Path dir = Files.createTempDirectory("stingray-config");
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.writeString(dir.resolve(file.getKey()), file.getValue());
        }
        // A system property is global to the JVM, so the back end started after the most recent
        // call reads that call's directory.
        System.setProperty("stingray.config", dir.toString());
        return dir;
    }

    /**
     * Starts the back end; the trap listener takes a high port unless the files configure it.
     */
    public static WeldContainer start(Map<String, String> files) throws IOException {
        Path dir = writeConfig(files);
        // Port 16199 is written only when the caller gave no trap config of its own.
        if (!files.containsKey("SnmpTrapConfiguration.json")) {
            Files.writeString(dir.resolve("SnmpTrapConfiguration.json"), "{\"trapPort\": 16199}");
        }
        return SnmpBackendMain.start();
    }

}
