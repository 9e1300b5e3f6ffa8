package com.e2e.stingray.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.smi.UdpAddress;

class ThrottledSnmpTest {

    @Test
    void requestsKeepTheDispatchAndSameHostDelays() throws Exception {
        ThrottledSnmp snmp = new ThrottledSnmp(new MessageDispatcherImpl(), null, 100, 1000,
                ProgressiveSnmpTimeoutModel.instance(), 1000);
        try {
            UdpAddress first = new UdpAddress("127.0.0.1/161");
            assertEquals(0, snmp.getDelayBeforeRequest(first));
            long otherHost = snmp.getDelayBeforeRequest(new UdpAddress("127.0.0.2/161"));
            assertTrue(otherHost > 50 && otherHost <= 100, "delay " + otherHost);
            long sameHost = snmp.getDelayBeforeRequest(first);
            assertTrue(sameHost > 900 && sameHost <= 1000, "delay " + sameHost);
        } finally {
            snmp.close();
        }
    }
}
