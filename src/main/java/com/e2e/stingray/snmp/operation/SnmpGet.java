/*
 * Issues an SNMP GET for all of the operation's OIDs in one call. It either reports through a
 * ResponseListener with the userHandle, or blocks and returns the ResponseEvent.
 */
package com.e2e.stingray.snmp.operation;

import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;

/**
 * Implements the SNMP GET operation
 *
 */
public class SnmpGet extends SnmpSimpleOperation  {

    @Override
    public void runAsync(SnmpRunner runner, InetAddress ip, SnmpUser user, ResponseListener listener,
                         Object userHandle) throws IOException {
        runner.get(ip, user, listener, userHandle, getOidArray());
    }

    @Override
    public ResponseEvent runSync(SnmpRunner runner, InetAddress ip, SnmpUser user) throws IOException {
        return runner.get(ip, user, getOidArray());
    }


}
