package com.e2e.stingray.snmp.security;

import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers that turn a configured user list into the users to try, split by SNMP version.
 */
public class SnmpUserUtils {
    private static final Logger logger = LoggerFactory.getLogger(SnmpUserUtils.class);

    /**
     * Filters all the snmp users which contain security credentials (v3 users)
     *
     * @param users - list of users to filter
     */
    public static Collection<SnmpUser> getSecureUsers(final List<SnmpUser> users) {
        // Returns Guava's live filtered view, not a copy. Later changes to users show through, and
        // adding a non-secure user to the result is rejected.
        return Collections2.filter(users, Predicates.instanceOf(SnmpSecureUser.class));
    }

    /**
     * Filters all the snmp V1 or V2c ({@link SnmpCommunityUser}) specified by {@code snmpVersion}.
     * <p/>
     * All filtered users will have their version set to {@code snmpVersion}.
     *
     * @param snmpVersion - V1 or V2c
     * @param users - list of users to filter
     */
    public static List<SnmpCommunityUser> getCommunityUsers(final SnmpVersion snmpVersion, final List<SnmpUser> users) {
        // Only V3 is rejected here. Every other version goes through.
        if (snmpVersion == SnmpVersion.V3) {
            throw new IllegalArgumentException("Invalid SNMP version (must be 1 or 2): " + snmpVersion);
        }

        List<SnmpCommunityUser> communityUsers = Lists.newArrayListWithCapacity(users.size());
        for (SnmpUser user : users) {
            if (user instanceof SnmpCommunityUser) {
                // A new user is built with the requested version and the original port, so the
                // input users stay unchanged.
                communityUsers.add(new SnmpCommunityUser(user.getUserName().toString(), snmpVersion, user.getPort()));
            }
        }
        return communityUsers;
    }

    /**
     * Creates possible snmp users from the defined {@code snmpUsers} and wanted snmp versions
     *
     * @param snmpUsers existing snmp users
     * @param snmpV1 - {@code true} if snmp v1 is wanted
     * @param snmpV2c - {@code true} if snmp v2c is wanted
     * @param snmpV3 - {@code true} if snmp v3 is wanted
     * @return a list of snmp users
     */
    public static List<SnmpUser> createUsers(List<SnmpUser> snmpUsers, boolean snmpV1, boolean snmpV2c, boolean snmpV3) {
        // An unselected version contributes an empty list, so each flag acts on its own.
        Collection<SnmpUser> v3Users = snmpV3 ? getSecureUsers(snmpUsers) : Collections.emptyList();
        // A community user yields one entry per selected version. With v1 and v2c both on,
        // "public" appears twice.
        List<SnmpCommunityUser> v2Users = snmpV2c ? getCommunityUsers(SnmpVersion.V2c, snmpUsers) : Collections.emptyList();
        List<SnmpCommunityUser> v1Users = snmpV1 ? getCommunityUsers(SnmpVersion.V1, snmpUsers) : Collections.emptyList();

        // v3 users first, then v2c, then v1
        List<SnmpUser> actualUsers = Lists.newArrayList(Iterables.concat(v3Users, v2Users, v1Users));
        // An empty result is still returned; only a warning is logged.
        if (actualUsers.isEmpty()) {
            logger.warn("No valid users created: please ensure that you've selected the snmp versions you wish to test");
        }
        return actualUsers;
    }

}
