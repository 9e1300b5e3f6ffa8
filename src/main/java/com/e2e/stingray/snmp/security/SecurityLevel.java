package com.e2e.stingray.snmp.security;

/**
 * 
 * Enum for SecurityLevel available in SnmpV3
 * 
 */
public enum SecurityLevel {

    /**
     * Privacy and Authentication not required
     */
    NOAUTH_NOPRIV(1),
    /**
     * Privacy and Authentication both required
     */
    AUTH_PRIV(3),
    /**
     * only authentication required
     */
    AUTH_NOPRIV(2);

    /**
     * Values 1, 2 and 3 follow the SNMPv3 noAuthNoPriv, authNoPriv and authPriv levels.
     * Declaration order differs, so ordinal() is not the level.
     */
    private int securityLevel;

    private SecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    /**
     * Returns the security level
     * 
     * @return int - security level
     */
    public int getSecurityLevel() {
        return securityLevel;
    }

}
