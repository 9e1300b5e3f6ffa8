/*
 * Walks the OID subtree under the operation's first OID. It reports progress through a
 * TreeListener when run asynchronously, or returns the collected list when run synchronously.
 * isSimpleOperation returns false because the callback is a TreeListener, not a ResponseListener.
 */
package com.e2e.stingray.snmp.operation;

import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.snmp4j.util.TreeListener;

public class SnmpWalker extends AbstractSnmpOperation<TreeListener, List> {

    public SnmpWalker() {
        super();
    }

    @Override
    public void runAsync(SnmpRunner runner, InetAddress ip, SnmpUser user, TreeListener listener, Object userHandle) throws IOException {
        // Only oids.get(0) is walked, and any further OIDs are ignored. With no OIDs this throws
        // IndexOutOfBoundsException.
        runner.walk(ip, user, listener, userHandle, oids.get(0));
    }

    @Override
    public List runSync(SnmpRunner runner, InetAddress ip, SnmpUser user) throws IOException {
        // Same first-OID rule as runAsync. The result is a raw List whose element type is set by
        // the runner.
        return runner.walk(ip, user, oids.get(0));
    }

    /**
     * Returns false indicating that this operation uses the {@code TreeListener}
     * callback mechanism
     * @return
     */
    @Override
    public boolean isSimpleOperation() {
        return false;
    }

}
