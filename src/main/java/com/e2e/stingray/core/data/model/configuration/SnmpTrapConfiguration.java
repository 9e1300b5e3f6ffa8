/*
 * Holds two groups of trap settings. The first is for receiving traps: listen port, community, v3
 * user and the configured traps. The second is for sending them: destination addresses, version,
 * credentials, enterprise OID, timeout and retries.
 */
package com.e2e.stingray.core.data.model.configuration;

import com.e2e.stingray.core.data.model.snmp.SnmpTrapConfig;
import com.e2e.stingray.core.data.model.snmp.SnmpV3User;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Trap reception (port, community, v3 user, the configured traps) and trap sending (destinations,
 * version, credentials, enterprise OID); the initialisers are the defaults.
 */
public class SnmpTrapConfiguration {

    /**
     * 162 is the standard trap port, used by default for both listening and sending.
     */
    private Integer trapPort = 162;
    private String trapCommunity = "public";
    private SnmpV3User trapUser;
    private List<SnmpTrapConfig> traps = new ArrayList<>();

    /**
     * This has no default, and isForwardExternalAlerts may return null, which throws when unboxed
     * in a condition.
     */
    private Boolean forwardExternalAlerts;
    /**
     * The destinations start as an empty list, not null, so by default there is nowhere to send
     * to.
     */
    private List<String> ipAddresses = new ArrayList<>();
    private int port = 162;
    /**
     * Sending defaults to version 2c with community "public".
     */
    private SnmpVersion snmpVersion = SnmpVersion.V2c;
    private String community = "public";
    private SnmpV3User user;
    /**
     * This stays null unless configured.
     */
    private String enterpriseOid;
    private long timeout = 5000;
    private int retryCount = 1;

    public Integer getTrapPort() {
        return trapPort;
    }

    public String getTrapCommunity() {
        return trapCommunity;
    }

    public SnmpV3User getTrapUser() {
        return trapUser;
    }

    /**
     * The trap list is returned live, not copied.
     */
    public List<SnmpTrapConfig> getTraps() {
        return traps;
    }

    public Boolean isForwardExternalAlerts() {
        return forwardExternalAlerts;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public int getPort() {
        return port;
    }

    public SnmpVersion getSnmpVersion() {
        return snmpVersion;
    }

    public String getCommunity() {
        return community;
    }

    public SnmpV3User getUser() {
        return user;
    }

    public String getEnterpriseOid() {
        return enterpriseOid;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
