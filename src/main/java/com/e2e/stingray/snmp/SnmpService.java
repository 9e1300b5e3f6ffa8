/*
 * Keeps one process-wide Snmp engine on a UDP transport, created lazily under the class lock;
 * shutDown detaches and closes both and clears the engine, so the next getSnmpEngine call builds a
 * fresh pair.
 */
package com.e2e.stingray.snmp;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpService {
    private static Snmp SNMP_ENGINE;
    private static TransportMapping UDP_TRANSPORT;

    public synchronized static Snmp getSnmpEngine() throws IOException {
        if (SNMP_ENGINE == null) {
            UDP_TRANSPORT = new DefaultUdpTransportMapping();
            SNMP_ENGINE = new Snmp(UDP_TRANSPORT);
        }

        return SNMP_ENGINE;
    }

    /**
     * Requires a prior getSnmpEngine call.
     */
    public synchronized static void shutDown() throws IOException {
        SNMP_ENGINE.removeTransportMapping(UDP_TRANSPORT);
        UDP_TRANSPORT.close();
        SNMP_ENGINE.close();
        SNMP_ENGINE = null;
    }
}
