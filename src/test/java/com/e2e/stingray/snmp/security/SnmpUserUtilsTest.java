/*
 * Tests how SnmpUserUtils expands configured users into the list tried against a device: the
 * order, the versions each community user becomes, and how three boolean flags cut the list down.
 */
package com.e2e.stingray.snmp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e2e.stingray.core.data.model.snmp.SnmpVersion;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SnmpUserUtilsTest {

    /**
     * Turns each user into name/version/port text, so a whole list can be compared in one
     * assertion.
     */
    private static List<String> describe(List<SnmpUser> users) {
        return users.stream().map(u -> u.getUserName() + "/" + u.getVersion() + "/" + u.getPort())
                .collect(Collectors.toList());
    }

    @Test
    void usersComeV3FirstThenOnePerCommunityVersion() {
        List<SnmpUser> configured = Arrays.asList(new SnmpCommunityUser("public", SnmpVersion.V1, 1161),
                new SnmpSecureUser("ops", "authpass", AuthProtocol.SHA, 161));
        // With all three flags on, the V3 user comes first. The single community user, although
        // configured as V1, produces a V2c user and then a V1 user, both keeping port 1161.
        assertEquals(Arrays.asList("ops/V3/161", "public/V2c/1161", "public/V1/1161"),
                describe(SnmpUserUtils.createUsers(configured, true, true, true)));
        // With only the first flag on, only the V1 community user is left; with no flags on, the
        // list is empty.
        assertEquals(Arrays.asList("public/V1/1161"), describe(SnmpUserUtils.createUsers(configured, true, false, false)));
        assertEquals(Arrays.asList(), describe(SnmpUserUtils.createUsers(configured, false, false, false)));
    }
}
