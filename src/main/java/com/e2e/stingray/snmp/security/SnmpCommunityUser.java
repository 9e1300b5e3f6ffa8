package com.e2e.stingray.snmp.security;

import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.snmp.SnmpConstants;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;

/**
 * This class contains the users details of Snmp Protocol for V1 and V2c versions
 * 
 */
public class SnmpCommunityUser extends SnmpUser {

    /**
     * Public community string (version v2c)
     */
    public static final SnmpCommunityUser PUBLIC_TEST = new SnmpCommunityUser("public", SnmpVersion.V2c, SnmpConstants.DEFAULT_PORT);

    /**
     * Used by the two-argument constructor. V1 must be passed explicitly.
     */
    private static final SnmpVersion DEFAULT_VERSION = SnmpVersion.V2c;

    /**
     * Constructor to instantiate the object with community string and default version.
     * 
     * @param communityString - community string
     * @param port - port
     */
    public SnmpCommunityUser(String communityString, int port) {
        this(communityString, DEFAULT_VERSION, port);
    }

    /**
     * Constructor to instantiate the object with community string and a specific version, either V1 or V2c.
     * 
     * @param communityString - community string
     * @param version - snmp version
     * @param port - port for the device
     */
    public SnmpCommunityUser(String communityString, SnmpVersion version, int port) {
        // The community string is stored as the user name, which getId, equals, toString and
        // createTarget all read.
        super(communityString, version, port);
    }

    @Override
    public Target createTarget() {
        CommunityTarget communityTarget = new CommunityTarget();
        communityTarget.setCommunity(userName);
        communityTarget.setVersion(convertVersion(version));
        return communityTarget;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SnmpCommunity");
        sb.append("{'").append(userName).append('\'');
        sb.append(", ");
        // Any version other than V1 or V2c prints nothing after the separator, e.g. {'public', }.
        switch (version) {
            case V1:
                sb.append("v1");
                break;
            case V2c:
                sb.append("v2c");
                break;
            default:
                break;
        }
        sb.append('}');
        return sb.toString();
    }

    // --------------------------------------- Boilerplate --------------------------------------------//

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SnmpCommunityUser that = (SnmpCommunityUser) o;

        // Port is not compared, so the same community and version on different ports are equal.
        if (version != that.version) {
            return false;
        }
        if (userName != null ? !userName.equals(that.userName) : that.userName != null) {
            return false;
        }

        return true;
    }

    @Override
    public String getId() {
        // The id is the community string itself, so users with the same community share an id
        // whatever their version.
        return userName.toString();
    }
}
