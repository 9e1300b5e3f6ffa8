/*
 * Tests SNMP sets against the shared test agent, made through the started back end. It has one
 * device, "agent", a change config "system" and an SNMPv3 user "ops-v3". Most tests go through
 * SnmpConfigurationService.changeConfig, which throws on failure, and read the agent's values back
 * with net-snmp's snmpget. Others call RunSnmpChangeRequest directly, which reports its outcome in
 * a ChangeResultDetail. The last test runs the backup job and reads the log. All tests share one
 * container and one agent, so each asserts only the values it has just set.
 */
package com.e2e.stingray.snmp.changemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.core.data.model.backup.DeviceBackupRequest;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.ChangeTemplate;
import com.e2e.stingray.core.data.model.changemanagement.SnmpChangeRequest;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.snmp.SnmpConfigurationRequest;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.snmp.ServiceContainer;
import com.e2e.stingray.snmp.SnmpAgent;
import com.e2e.stingray.snmp.backup.SnmpDeviceBackupJob;
import com.e2e.stingray.snmp.service.SnmpDeviceService;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SNMP sets through the started back end against the test agent on 127.0.0.1, with the
 * configuration collection that follows them, and the backup entry point.
 */
class ChangeManagementTest {

    /**
     * The device reads with the public community over V2c, and each request names its own write
     * credential.
     */
    private static final String DEVICES = "[{\"id\": \"agent\", \"managedService\": \"snmp\", \"data\": {"
            + "\"IP_ADDRESS\": \"127.0.0.1\", \"SNMP_CREDENTIAL\": \"public\", \"SNMP_VERSION\": \"V2c\"}}]";
    /**
     * contact and contactAsLong point at the same OID with different types, so the only difference
     * is how the value is encoded. name is sysName.0 declared as DOUBLE.
     */
    private static final String CHANGE_CONFIGS = "{\"system\": {"
            + "\"_class\": \"com.e2e.stingray.core.data.model.changemanagement.SnmpChangeConfig\", \"data\": {"
            + "\"contact\": {\"oid\": \"sysContact.0\", \"dataType\": \"STRING\"},"
            + "\"contactAsLong\": {\"oid\": \"sysContact.0\", \"dataType\": \"LONG\"},"
            + "\"name\": {\"oid\": \"1.3.6.1.2.1.1.5.0\", \"dataType\": \"DOUBLE\"},"
            + "\"authenTraps\": {\"oid\": \"1.3.6.1.2.1.11.30.0\", \"dataType\": \"INTEGER\"}}}}";
    /**
     * Requests refer to the v3 user by its id, ops-v3, and not by its userName.
     */
    private static final String SNMP = "{\"sameHostRequestInterval\": 10, \"timeout\": 1000, \"snmpV3\": true,"
            + " \"users\": [{\"id\": \"ops-v3\", \"userName\": \"opsuser\", \"authType\": \"SHA\","
            + " \"authPassword\": \"authpass123\", \"privacyType\": \"AES\", \"privacyPassword\": \"privpass123\"}]}";

    private static WeldContainer container;
    private static SnmpConfigurationService configurationService;

    @BeforeAll
    static void start() throws Exception {
        SnmpAgent.start();
        // A short retry interval keeps the test quick where every retry of a set fails.
        container = ServiceContainer.start(Map.of("devices.json", DEVICES, "change-configs.json", CHANGE_CONFIGS,
                "SnmpConfiguration.json", SNMP, "ChangeManagementConfiguration.json", "{\"retryInterval\": 100}"));
        configurationService = container.select(SnmpConfigurationService.class).get();
    }

    @AfterAll
    static void stop() {
        container.close();
    }

    private static <T> T json(String json, Class<T> type) throws Exception {
        return ConfigurationService.MAPPER.readValue(json, type);
    }

    /**
     * Builds a request for the one device with one write credential, one version and one change.
     * The credential and version lists have one entry each.
     */
    private static SnmpConfigurationRequest request(String credential, String version, String data, String value)
            throws Exception {
        return json("{\"devices\": [\"agent\"], \"snmpWriteCredentials\": [\"" + credential + "\"],"
                + " \"snmpWriteVersions\": [\"" + version + "\"], \"changeConfig\": \"system\","
                + " \"configChange\": {\"data\": \"" + data + "\", \"value\": \"" + value + "\"}}",
                SnmpConfigurationRequest.class);
    }

    /**
     * Uses the public community, so the value is read independently of the set path. Strings come
     * back in quotes.
     */
    private static String get(String oid) throws Exception {
        Process snmpget = new ProcessBuilder("snmpget", "-Oqv", "-v2c", "-c", "public", "127.0.0.1", oid).start();
        return new String(snmpget.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    /**
     * Runs one change request directly against the stored device with the run id "run-1", and
     * returns the detail that the run filled in. Failures show in that detail and are not thrown.
     */
    private static ChangeResultDetail run(String changeRequest, String template) throws Exception {
        ChangeResultDetail result = new ChangeResultDetail();
        container.select(RunSnmpChangeRequest.class).get().run(json(changeRequest, SnmpChangeRequest.class),
                json(template, ChangeTemplate.class), "run-1", container.select(SnmpDeviceService.class).get()
                        .getDevice("agent"), result);
        return result;
    }

    @Test
    void changeIsSetAndCollectedInV2cAndV3() throws Exception {
        configurationService.changeConfig(request("private", "V2c", "contact", "ops-test"));
        assertEquals("\"ops-test\"", get("1.3.6.1.2.1.1.4.0"));
        // The collection after the set has stored the new contact on the device as well.
        assertEquals("ops-test", container.select(DeviceService.class).get().retrieveDevice("agent")
                .getDataAsString(CoreDeviceData.DEVICE_CONTACT));

        // The same change as V3, where the credential is the user's id.
        configurationService.changeConfig(request("ops-v3", "V3", "contact", "ops-v3-test"));
        assertEquals("\"ops-v3-test\"", get("1.3.6.1.2.1.1.4.0"));
    }

    @Test
    void valuesAreTypedByTheirConfigData() throws Exception {
        // The INTEGER data is sent as a number and read back as 1.
        configurationService.changeConfig(request("private", "V2c", "authenTraps", "1"));
        assertEquals("1", get("1.3.6.1.2.1.11.30.0"));
        // Declared as DOUBLE, yet the agent returns 2.5 as a quoted string.
        configurationService.changeConfig(request("private", "V2c", "name", "2.5"));
        assertEquals("\"2.5\"", get("1.3.6.1.2.1.1.5.0"));
        // a Gauge32 is the wrong type for sysContact, so every retry fails
        assertEquals(ChangeManagementError.SNMP_SET_ERROR, run("{\"name\": \"long\", \"type\": \"CONFIGURATION_CHANGE\","
                + " \"writeCredential\": \"private\", \"writeVersion\": \"V2c\"}", "{\"changeConfig\": \"system\","
                + " \"configChanges\": [{\"data\": \"contactAsLong\", \"value\": \"7\"}]}").getError());
    }

    @Test
    void badRequestsEndInTheirError() throws Exception {
        SnmpConfigurationRequest mismatched = request("private", "V2c", "contact", "x");
        // One extra version makes the versions list longer than the credentials list, which is
        // refused before anything is sent.
        mismatched.getSnmpWriteVersions().add(null);
        assertEquals(ChangeManagementError.INVALID_REQUEST_PARAMS,
                assertThrows(ChangeManagementServiceException.class, () -> configurationService.changeConfig(mismatched)).getError());
        SnmpConfigurationRequest unknownDevice = request("private", "V2c", "contact", "x");
        unknownDevice.getDevices().set(0, "nowhere");
        // An unknown device and the read-only public community both end in VALUE_NOT_CHANGED, so
        // the cause is not told apart.
        for (SnmpConfigurationRequest failing : new SnmpConfigurationRequest[] {unknownDevice,
                request("public", "V2c", "contact", "read-only")}) {
            assertEquals(ChangeManagementError.VALUE_NOT_CHANGED,
                    assertThrows(ChangeManagementServiceException.class, () -> configurationService.changeConfig(failing)).getError());
        }
    }

    @Test
    void changeRequestRunRecordsItsOutcome() throws Exception {
        String template = "{\"changeConfig\": \"system\", \"configChanges\": [{\"data\": \"contact\", \"value\": \"by-run\"}]}";
        ChangeResultDetail updated = run("{\"name\": \"contact\", \"type\": \"CONFIGURATION_CHANGE\","
                + " \"writeCredential\": \"private\", \"writeVersion\": \"V2c\"}", template);
        // The run reports UPDATED, and the agent holds the template's value.
        assertEquals(ChangeResultDetail.Status.UPDATED, updated.getStatus());
        assertEquals("\"by-run\"", get("1.3.6.1.2.1.1.4.0"));

        // "nobody" is not among the configured v3 users, so the run fails with
        // SNMP_USER_NOT_FOUND.
        ChangeResultDetail unknownUser = run("{\"name\": \"contact\", \"type\": \"CONFIGURATION_CHANGE\","
                + " \"writeCredential\": \"nobody\", \"writeVersion\": \"V3\"}", template);
        assertEquals(ChangeResultDetail.Status.FAILED, unknownUser.getStatus());
        assertEquals(ChangeManagementError.SNMP_USER_NOT_FOUND, unknownUser.getError());

        // neither an unknown data name nor the unsupported firmware push is a change error of its own
        assertEquals(ChangeManagementError.RUN_ERROR, run("{\"name\": \"c\", \"type\": \"CONFIGURATION_CHANGE\","
                + " \"writeCredential\": \"private\", \"writeVersion\": \"V2c\"}",
                "{\"changeConfig\": \"system\", \"configChanges\": [{\"data\": \"nothing\", \"value\": \"x\"}]}").getError());
        assertEquals(ChangeManagementError.RUN_ERROR, run("{\"name\": \"f\", \"type\": \"FIRMWARE_CHANGE\","
                + " \"writeCredential\": \"private\", \"writeVersion\": \"V2c\"}", template).getError());
    }

    @Test
    void backupJobReachesTheRunnerWhichRefusesEachDevice() throws Exception {
        // execute() returns nothing, so the root log4j output is captured to see what the job did.
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);
        try {
            SnmpDeviceBackupJob job = new SnmpDeviceBackupJob();
            job.setRequest(json("{\"name\": \"nightly\", \"writeCredential\": \"private\", \"writeVersion\": \"V2c\"}",
                    com.e2e.stingray.core.data.model.backup.SnmpDeviceBackupRequest.class));
            job.execute();
        } finally {
            // The appender is removed even on failure, so later tests do not write into it.
            org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
        }
        // The job reached the runner for the device "agent", and the runner logged its refusal.
        assertTrue(log.toString().contains("running backup request [nightly] for device: agent"), log.toString());
        assertTrue(log.toString().contains("Device backups are not supported for this service"), log.toString());
    }
}
