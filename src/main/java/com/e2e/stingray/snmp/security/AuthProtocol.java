package com.e2e.stingray.snmp.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.smi.OID;

/**
 * Enum for SnmpV3 authentication protocol
 * 
 */
public enum AuthProtocol {

    /**
     * Each constant carries the SNMP4J authentication protocol ID that is handed to the SNMP
     * stack.
     */
    MD5(AuthMD5.ID), SHA(AuthSHA.ID);

    private static final Logger logger = LoggerFactory.getLogger(AuthProtocol.class);

    private OID oid;

    AuthProtocol(OID oid) {
        this.oid = oid;
    }

    /**
     * Returns oid of specific authentication protocol
     * 
     * @return - OID of SnmpV3 authentication protocol
     */
    public OID getOid() {
        return this.oid;
    }

    /**
     * Returns AuthProtocol
     * 
     * @param authType - name of AuthProtocol
     * @return AuthProtocol
     */
    public static AuthProtocol get(String authType) {
        // Null or blank input returns null without a warning. Any other input is trimmed first.
        if (authType == null || (authType = authType.trim()).isEmpty()) {
            return null;
        }
        for (AuthProtocol protocol : AuthProtocol.values()) {
            // Matching is case-sensitive on the constant name, so " MD5 " resolves but "md5" logs
            // a warning and returns null.
            if (protocol.name().equals(authType)) {
                return protocol;
            }
        }
        logger.warn("Unrecognized SNMPv3 authentication protocol ({})", authType);
        return null;
    }
}
