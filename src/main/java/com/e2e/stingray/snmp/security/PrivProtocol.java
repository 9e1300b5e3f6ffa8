/*
 * Maps the data model's privacy types onto SNMP4J privacy protocol identifiers for SNMPv3. Each
 * constant holds the OID of an SNMP4J privacy class, and get turns an SnmpPrivacyType into the
 * constant whose getOid result a caller passes to SNMP4J.
 */
package com.e2e.stingray.snmp.security;

import com.e2e.stingray.core.data.model.snmp.SnmpPrivacyType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.OID;

/**
 * 
 * Enum for SnmpV3 privacy protocol
 * 
 */
public enum PrivProtocol {

    /**
     * AES and AES128 both carry the PrivAES128 identifier, so the two names yield the same OID.
     */
    DES(PrivDES.ID), AES(PrivAES128.ID), AES128(PrivAES128.ID), AES192(PrivAES192.ID), AES256(PrivAES256.ID), DESEDE(Priv3DES.ID);

    private static final Logger logger = LoggerFactory.getLogger(PrivProtocol.class);

    private OID oid;

    PrivProtocol(OID oid) {
        this.oid = oid;
    }

    /**
     * Returns oid of specific privacy protocol
     * 
     * @return - OID of SnmpV3 privacy protocol
     */
    public OID getOid() {
        return this.oid;
    }

    /**
     * Returns PrivProtocol
     * 
     * @param snmpPrivacyType - privacy type to map to a PrivProtocol
     * @return PrivProtocol
     */
    public static PrivProtocol get(SnmpPrivacyType snmpPrivacyType) {
        // The argument must not be null, since switching on a null enum throws
        // NullPointerException; a type not listed below is logged as a warning and gives null.
        switch (snmpPrivacyType) {
        case AES:
            return PrivProtocol.AES;
        case AES_128:
            return PrivProtocol.AES128;
        case AES_192:
            return PrivProtocol.AES192;
        case AES_256:
            return PrivProtocol.AES256;
        case DES:
            return PrivProtocol.DES;
        case DES_V3:
            return PrivProtocol.DESEDE;
        default:
            logger.warn("Unrecognized SNMPv3 authentication protocol ({})", snmpPrivacyType);
            return null;
        }
    }
}
