/*
 * Tests how a context moves along the pipeline's device configs once each config's SNMP phase is
 * marked done. It also checks how the pipeline counts eligible and ineligible devices and
 * responding hosts. Three configs are added in order: system, skipped, generic. Each context
 * starts on system and is expected to end on the first final config it is allowed to enter.
 */
package com.e2e.stingray.snmp.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The walk along the chain of device configs once a config's SNMP phase is done.
 */
class SnmpPipelineTest {

    /**
     * Builds a config with its condition text and final flag, and gives it an empty post-SNMP
     * operation list whose parent is the config, so entering the config has a post phase to run.
     */
    private static DeviceConfig state(String id, String cond, boolean isFinal) {
        DeviceConfig config = new DeviceConfig(id);
        config.setCond(cond);
        config.setFinal(isFinal);
        VariableSetterList post = new VariableSetterList();
        post.setParent(config);
        config.setPostSnmpOperation(post);
        return config;
    }

    private static SnmpCollectionPipeline walk(SnmpContext... contexts) {
        // system always matches and is not final, so the walk goes past it. skipped would also
        // match but is marked to be skipped. generic is final and matches only contexts that hold
        // sysObjectID.
        DeviceConfig system = state("system", "true", false);
        DeviceConfig skipped = state("skipped", "true", true);
        skipped.setSkip(true);
        DeviceConfig generic = state("generic", "snmpContext.containsKey('sysObjectID')", true);
        SnmpCollectionPipeline pipeline = new SnmpCollectionPipeline();
        for (DeviceConfig config : Arrays.asList(system, skipped, generic)) {
            pipeline.addDeviceConfig(config);
        }
        // The host queue holds the contexts, and the pipeline is initialized before any context is
        // pointed at it.
        pipeline.initialize(new SnmpHostQueue(Arrays.asList(contexts)), null);
        for (SnmpContext context : contexts) {
            context.setPipeline(pipeline);
            context.setCurrentState(system);
            // Every config's SNMP phase counts as done, so entering one runs its post phase.
            for (DeviceConfig config : pipeline.getDeviceConfigs()) {
                context.setDeviceConfigState(config.getId(), SnmpContext.DeviceConfigState.POST_SNMP_OPERATIONS);
            }
            // Entering system starts the walk for this context; the checks in the test run only
            // after every context has been walked.
            system.onEntry(context);
        }
        return pipeline;
    }

    @Test
    void firstFinalStateWhoseConditionHoldsMakesTheDeviceEligible() throws Exception {
        SnmpContext known = new SnmpContext(InetAddress.getByName("127.0.0.1"));
        known.put("sysObjectID", "1.3.6.1.4.1.8072.3.2.10");
        // a host that answered one request and failed another still responded
        known.addSnmpRequestSuccess();
        known.addSnmpRequestFailure();
        // unknown has no sysObjectID and no request counts, so no final config matches it and it
        // did not respond.
        SnmpContext unknown = new SnmpContext(InetAddress.getByName("127.0.0.2"));

        SnmpCollectionPipeline pipeline = walk(known, unknown);

        assertTrue(known.isDeviceSupported());
        // known ends on generic, not on skipped, even though skipped comes first and its condition
        // is true.
        assertEquals("generic", ((DeviceConfig) known.getCurrentState()).getId());
        assertFalse(unknown.isDeviceSupported());
        assertEquals(1, pipeline.results.getEligibleDeviceCount());
        assertEquals(1, pipeline.results.getIneligibleDeviceCount());
        // Only known counts as having responded.
        assertEquals(1, pipeline.results.getSnmpStats().getHostsResponded());
        assertTrue(pipeline.results.isSNMPComplete());
    }
}
