/*
 * Adds the set of addresses to probe, plus the community strings and v3 user ids to try, to the
 * SSH enabling settings of SnmpDiscoveryRequest.
 */
package com.e2e.stingray.core.data.model.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Discovery of the given addresses with the given SNMP v1/v2c communities and v3 user ids.
 */
public class SnmpAutoDiscoveryRequest extends SnmpDiscoveryRequest {

    /**
     * Unlike the two lists, this set stays null until it is set.
     */
    private Set<String> ipAddresses;
    private List<String> communities = new ArrayList<>();
    private List<String> userIds = new ArrayList<>();

    public Set<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public List<String> getCommunities() {
        return communities;
    }

    public List<String> getUserIds() {
        return userIds;
    }
}
