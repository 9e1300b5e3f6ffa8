/*
 * Checks that the LAN-agent device pattern matches a device by its sysObjectID. It accepts OIDs
 * below its enterprise subtree and refuses other enterprises and the subtree root itself.
 */
package com.e2e.stingray.snmp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.snmp.pipeline.SnmpContext;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;

class SnmpDevicePatternTest {

    /**
     * Builds a context whose only MIB object is sysObjectID.0 (1.3.6.1.2.1.1.2.0), holding the
     * given OID.
     */
    private static SnmpContext withSysObjectId(String sysObjectId) throws Exception {
        SnmpContext context = new SnmpContext(InetAddress.getLoopbackAddress());
        context.getMibObjs().put("1.3.6.1.2.1.1.2.0", SnmpVariable.instance(new OID(sysObjectId)));
        return context;
    }

    @Test
    void lanPatternsMatchTheirEnterpriseSubtreesOnly() throws Exception {
        // .9.1.5 lies below the .9 subtree, .99.1 lies in another subtree, and .9 itself is not
        // below it, so only the first matches.
        assertTrue(SnmpDevicePattern.isSupportedByLanAgent(withSysObjectId("1.3.6.1.4.1.9.1.5")));
        assertFalse(SnmpDevicePattern.isSupportedByLanAgent(withSysObjectId("1.3.6.1.4.1.99.1")));
        assertFalse(SnmpDevicePattern.isSupportedByLanAgent(withSysObjectId("1.3.6.1.4.1.9")));
    }
}
