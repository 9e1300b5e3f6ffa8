/*
 * Tests SNMP4JRunner directly, without the container. One test walks a table on the shared test
 * agent. The other checks how a configuration update resizes the executor the runner was given.
 * Each test closes the runner in finally.
 */
package com.e2e.stingray.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.e2e.stingray.core.data.model.configuration.SnmpConfiguration;
import com.e2e.stingray.core.service.task.TaskService;
import com.e2e.stingray.snmp.security.SnmpCommunityUser;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;

class SNMP4JRunnerTest {

    @Test
    void tableWalkEndsAtTheEndOfTheAgentsMib() throws Exception {
        SnmpAgent.start();
        // The runner is built, then initialized with a default SnmpConfiguration and a two-thread
        // pool, and made to listen before any request is sent.
        SNMP4JRunner snmpRunner = new SNMP4JRunner(0, 0);
        snmpRunner.initialize(new SnmpConfiguration(), Executors.newFixedThreadPool(2), new TaskService(), 1000);
        snmpRunner.listen();
        try {
            // vacmViewTreeFamilyTable is the last subtree the agent serves, so the walk meets
            // endOfMibView at its last OID
            ActiveSnmpContext context = new ActiveSnmpContext(InetAddress.getByName("127.0.0.1"),
                    SnmpCommunityUser.PUBLIC_TEST, null, snmpRunner);
            // The walk runs under a preemptive 20 s timeout, so a walk that never stops at
            // endOfMibView fails the test instead of hanging it.
            Set<String> rows = assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> context.getBinding().findIndexes("1.3.6.1.6.3.16.1.5.2"));
            assertFalse(rows.isEmpty());
        } finally {
            snmpRunner.close();
        }
    }

    @Test
    void configurationUpdateGrowsTheDispatcherPool() throws Exception {
        // newFixedThreadPool returns a ThreadPoolExecutor, so the cast holds and the test can read
        // the pool sizes afterwards.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
        SNMP4JRunner snmpRunner = new SNMP4JRunner(0, 0);
        snmpRunner.initialize(new SnmpConfiguration(), pool, new TaskService(), 1000);
        try {
            // A default configuration resizes the pool given to initialize from 2 to 10 threads,
            // both core and maximum.
            snmpRunner.updateConfiguration(new SnmpConfiguration());
            assertEquals(10, pool.getCorePoolSize());
            assertEquals(10, pool.getMaximumPoolSize());
        } finally {
            snmpRunner.close();
        }
    }
}
