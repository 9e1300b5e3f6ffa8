/*
 * Read-only holder of the SSH login and SNMP port settings shared by discovery requests; none of
 * the fields has a default.
 */
package com.e2e.stingray.core.data.model.discovery;

/**
 * A discovery request: with an SNMP enabler named, hosts that do not answer SNMP get it enabled
 * over SSH with the given login.
 */
public class SnmpDiscoveryRequest {

    private String snmpEnabler;
    private String sshUser;
    private String sshPassword;
    /**
     * The port and timeout fields are boxed, so an unset value stays null rather than 0 and can be
     * told apart from a given one.
     */
    private Integer sshPort;
    private Long sshTimeout;
    private Integer port;

    public String getSnmpEnabler() {
        return snmpEnabler;
    }

    public String getSshUser() {
        return sshUser;
    }

    public String getSshPassword() {
        return sshPassword;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public Long getSshTimeout() {
        return sshTimeout;
    }

    /**
     * @return the SNMP port, null for the configured one
     */
    public Integer getPort() {
        return port;
    }
}
