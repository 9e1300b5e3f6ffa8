/*
 * Tests ThrottledSnmp. One test checks the delay it computes before each request, one gap between
 * any two requests and a longer one between requests to the same host. The other checks that a
 * send on a closed socket still gets a response, through a retry on a new socket. Both close the
 * instance in finally.
 */
package com.e2e.stingray.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

class ThrottledSnmpTest {

    @Test
    void requestsKeepTheDispatchAndSameHostDelays() throws Exception {
        // The test reads 100 as the gap between any two requests and 1000 as the gap between two
        // requests to one host.
        ThrottledSnmp snmp = new ThrottledSnmp(new MessageDispatcherImpl(), null, 100, 1000,
                ProgressiveSnmpTimeoutModel.instance(), 1000);
        try {
            UdpAddress first = new UdpAddress("127.0.0.1/161");
            // The very first request needs no wait. Each call counts as a request, so it affects
            // the delays that follow.
            assertEquals(0, snmp.getDelayBeforeRequest(first));
            // Another host right after it waits out the rest of the 100 gap, and the lower bound
            // of 50 allows for time that passed in between.
            long otherHost = snmp.getDelayBeforeRequest(new UdpAddress("127.0.0.2/161"));
            assertTrue(otherHost > 50 && otherHost <= 100, "delay " + otherHost);
            // The same host again waits close to the full 1000, which is longer than the 100
            // general gap.
            long sameHost = snmp.getDelayBeforeRequest(first);
            assertTrue(sameHost > 900 && sameHost <= 1000, "delay " + sameHost);
        } finally {
            snmp.close();
        }
    }

    @Test
    void sendOnAClosedSocketRetriesOnANewOne() throws Exception {
        SnmpAgent.start();
        // Built through the factory with one thread and no delays, so only the closed socket can
        // hold up the send.
        ThrottledSnmp snmp = new ThrottledSnmpFactory().createSnmp(Executors.newFixedThreadPool(1), null, 0, 0, 1000);
        try {
            // Closing the transport's socket directly makes the first send attempt fail.
            snmp.transportMapping.getSocket().close();
            CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/161"), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(1000);
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0")));
            // A response still arrives, so send opened a new socket and tried again.
            ResponseEvent event = snmp.send(pdu, target);
            assertNotNull(event.getResponse());
        } finally {
            snmp.close();
        }
    }
}
