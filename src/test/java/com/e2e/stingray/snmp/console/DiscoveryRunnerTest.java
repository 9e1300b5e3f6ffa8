/*
 * Tests two parts of DiscoveryRunner. One is the time after which a discovery counts as stalled.
 * The other is the debug SNMP walk, which writes an agent's tree to a file named after its
 * sysObjectID.
 */
package com.e2e.stingray.snmp.console;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.common.net.NetStats;
import com.e2e.stingray.core.data.model.configuration.SnmpConfiguration;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.core.service.task.TaskService;
import com.e2e.stingray.snmp.SNMP4JRunner;
import com.e2e.stingray.snmp.SnmpAgent;
import com.e2e.stingray.snmp.SnmpVariable;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.security.SnmpCommunityUser;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;

class DiscoveryRunnerTest {

    @Test
    void discoveryStallsOnlyAfterTheTimeItsDevicesCanTake() {
        DiscoveryRunner runner = new DiscoveryRunner();
        NetStats stats = new NetStats("SNMP", 40);
        // The stall clock starts at the stats' last status change, and the last argument to
        // isDiscoveryStalled is the current time, so every check is an offset from changed.
        long changed = stats.getStatusLastChangedTime();
        // few devices: at least the 90 s minimum
        assertFalse(runner.isDiscoveryStalled(stats, 5000, 1, 3, 4, false, 0, 0, 4, changed + 90000));
        // Each pair sits on the limit: exactly the limit is not stalled, one millisecond more is.
        assertTrue(runner.isDiscoveryStalled(stats, 5000, 1, 3, 4, false, 0, 0, 4, changed + 90001));
        // 10 devices a thread, each (2500 + 5000 + 2000) ms for each of 3 credentials
        assertFalse(runner.isDiscoveryStalled(stats, 5000, 1, 3, 40, false, 0, 0, 4, changed + 285000));
        assertTrue(runner.isDiscoveryStalled(stats, 5000, 1, 3, 40, false, 0, 0, 4, changed + 285001));
        // enabling adds another credential pass, the SSH timeout and the wait for each device
        assertFalse(runner.isDiscoveryStalled(stats, 5000, 1, 3, 40, true, 10000, 30000, 4, changed + 970000));
        assertTrue(runner.isDiscoveryStalled(stats, 5000, 1, 3, 40, true, 10000, 30000, 4, changed + 970001));
    }

    @Test
    void debugWalkLogsTheAgentsTreeUnderItsSysObjectId() throws Exception {
        SnmpAgent.start();
        // The runner is initialized with a default SnmpConfiguration and a two-thread pool, then
        // set listening, before the walk sends any request.
        SNMP4JRunner snmpRunner = new SNMP4JRunner(0, 0);
        snmpRunner.initialize(new SnmpConfiguration(), Executors.newFixedThreadPool(2), new TaskService(), 1000);
        snmpRunner.listen();
        SnmpContext context = new SnmpContext(InetAddress.getByName("127.0.0.1"));
        context.setSnmpUsers(List.of(new SnmpCommunityUser("public", SnmpVersion.V2c, 161)));
        // The walk names its file after the sysObjectID already in the context's MIB objects, so
        // the value is set by hand here instead of being fetched.
        context.getMibObjs().put("1.3.6.1.2.1.1.2.0", SnmpVariable.instance(new OID("1.3.6.1.4.1.8072.3.2.10")));
        Path dir = Files.createTempDirectory("walk");

        // The directory is passed with a trailing separator, so the file name is joined straight
        // onto it.
        DiscoveryRunner.debugSnmpWalk(snmpRunner, dir + File.separator, List.of(context));

        Path log = dir.resolve("1.3.6.1.4.1.8072.3.2.10.walk.log");
        // The walk finishes after the call returns. The loop checks every 100 ms, up to 100 times
        // (about 10 s), until the file exists and contains the finishing line.
        for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains("Finished")); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        String walk = Files.readString(log);
        assertTrue(walk.contains("OID:1.3.6.1.2.1.1.5.0 = "), walk);
        assertTrue(walk.contains("Finished logging SNMP Walk for the host 127.0.0.1"), walk);
        snmpRunner.close();
    }
}
