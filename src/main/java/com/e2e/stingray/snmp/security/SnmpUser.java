/*
 * Holds one SNMP user's credentials, the protocol version and the agent port, and leaves it to
 * subclasses to build an SNMP4J target and an id from them. The user name is kept as an
 * OctetString, so subclasses can put it into a target as it is.
 */
package com.e2e.stingray.snmp.security;

import com.e2e.stingray.core.data.model.snmp.SnmpVersion;

import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;

/**
 * The credentials of one SNMP user: the community (v1, v2c) or security name (v3), the version
 * and the agent port.
 */
public abstract class SnmpUser {

    protected final OctetString userName;
    protected final SnmpVersion version;
    protected final int port;

    protected SnmpUser(String userName, SnmpVersion version, int port) {
        this.userName = new OctetString(userName);
        this.version = version;
        this.port = port;
    }

    public OctetString getUserName() {
        return userName;
    }

    public SnmpVersion getVersion() {
        return version;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return a target carrying this user's credentials, without address
     */
    public abstract Target createTarget();

    public abstract String getId();

    /**
     * V1 and V2c map to their SNMP4J constants, and every other value, V3 included, falls to
     * version3. A null version throws a NullPointerException at the switch.
     */
    protected static int convertVersion(SnmpVersion version) {
        switch (version) {
        case V1:
            return SnmpConstants.version1;
        case V2c:
            return SnmpConstants.version2c;
        default:
            return SnmpConstants.version3;
        }
    }
}
