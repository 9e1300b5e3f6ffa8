/*
 * Holds the login of one SNMP v3 user: an id to refer to it by, the user name, the authentication
 * protocol and password, and the privacy protocol and password.
 */
package com.e2e.stingray.core.data.model.snmp;

/**
 * A configured SNMP v3 user.
 */
public class SnmpV3User {

    public enum AuthType {
        MD5, SHA
    }

    private String id;
    private String userName;
    private AuthType authType;
    private String authPassword;
    private SnmpPrivacyType privacyType;
    private String privacyPassword;

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public SnmpPrivacyType getPrivacyType() {
        return privacyType;
    }

    public String getPrivacyPassword() {
        return privacyPassword;
    }
}
