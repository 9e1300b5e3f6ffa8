/*
 * Decides which agent handles a device by reading its sysObjectID from the context and testing it
 * against two pattern lists. The standard check passes if the ID matches a standard entry or,
 * failing that, if the device's SnmpFunctor shows the Entranet variable pair; the LAN check uses
 * only the LAN list. Every entry is applied with String.matches, a full-string regular-expression
 * match, and the first hit ends the scan.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.SnmpFunctor;

public class SnmpDevicePattern {
    static final String SYSOID_INET = "1.3.6.1.4.1.4130.2.1.1.5";
    static final String SYSOID_MERCURY = "1.3.6.1.4.1.4130.2.1.4.12";
    static final String SYSOID_INTREPID_1 = "1.3.6.1.4.1.29612.20.2.1.2";
    static final String SYSOID_INTREPID_2 = "1.3.6.1.4.1.29612.20.3.1.2";
    static final String SYSOID_INTREPID_3 = "1.3.6.1.4.1.4458.20.2.1.2";
    static final String SYSOID_INTREPID_4 = "1.3.6.1.4.1.2281.1.7.1";
    static final String SYSOID_INTREPID_5 = "1.3.6.1.4.1.29612.20.3.1.1";
    static final String SYSOID_INTREPID_6 = "1.3.6.1.4.1.29612.20.5.1.2";
    static final String SYSOID_INTREPID_7 = "1.3.6.1.4.1.29612.20.6.1.1";
    static final String SYSOID_INTREPID_8 = "1.3.6.1.4.1.29612.20.6.1.2";
    public static final String SYSOID_INTREPID_MNI_1="1.3.6.1.4.1.3323.11.1.4";
    public static final String SYSOID_INTREPID_MNI_2="1.3.6.1.4.1.3323.11.1.3";
    static final String SYSOID_ITRON = "1.3.6.1.4.1.27848.17.1.1";
    static final String SYSOID_Entranet_1 = "MDS-ENTRANET-AP-MIB::entraNetMACXAddr.0";
    static final String SYSOID_Entranet_2 = "1.3.6.1.4.1.4130.2.1.2.2.4.13.0";
    static final String SYSOID_AIR4G = "1.3.6.1.4.1.989.2.16.2";
    static final String SYSOID_WIYZ = "1.3.6.1.4.1.4130.2.1.6";
    static final String SYSOID_TD220X = "1.3.6.1.4.1.4130.2.1.7";
    /**
     * These entries hold no wildcard suffix, so each matches only an ID of exactly that length;
     * the same ID with ".0" appended does not match.
     */
    static final String[] standardDevicePatterns = {SYSOID_INET, SYSOID_MERCURY, SYSOID_INTREPID_1, SYSOID_INTREPID_2, SYSOID_INTREPID_3, SYSOID_INTREPID_4, SYSOID_INTREPID_5, SYSOID_INTREPID_6, SYSOID_INTREPID_7, SYSOID_INTREPID_8, SYSOID_INTREPID_MNI_1,SYSOID_INTREPID_MNI_2, SYSOID_ITRON, SYSOID_AIR4G, SYSOID_WIYZ, SYSOID_TD220X};
    /**
     * The [.] after each prefix demands a literal dot, so "1.3.6.1.4.1.9.1.5" matches the second
     * entry while "1.3.6.1.4.1.99.1" matches none, and a bare prefix with nothing after it matches
     * none either.
     */
    static final String[] lanDevicePatterns = {"1.3.6.1.4.1.11.2.3.9[.].*", "1.3.6.1.4.1.9[.].*", "1.3.6.1.4.1.2281[.].*"};

    public static boolean isSupportedByStandardAgent(SnmpContext device) {
        // The functor is fetched before the pattern test but is only consulted when no standard
        // pattern matches, because || short-circuits.
        SnmpFunctor scripts = (SnmpFunctor) device.get("snmp");
        String sysObjectID = SnmpUtils.getSysObjectID(device);
        return isMatchDevicePattern(standardDevicePatterns, sysObjectID) || isEntranetSupported(scripts);
    }

    public static boolean isSupportedByLanAgent(SnmpContext device) {
        String sysOID = getSysOid(device);
        return isMatchDevicePattern(lanDevicePatterns, sysOID);
    }

    static boolean isMatchDevicePattern(String[] devicePatterns, String sysObjectID){
        for(String devicePattern : devicePatterns) {
            if (sysObjectID.matches(devicePattern))
                return true;
        }
        return false;
    }

    /**
     * True only when the symbolic MIB name resolves to a value and the numeric ID resolves to
     * none.
     */
    private static boolean isEntranetSupported(SnmpFunctor scripts) {
        boolean isEntranetSupported = scripts.findVarAsString(SYSOID_Entranet_1) != null;
        isEntranetSupported = isEntranetSupported && scripts.findVarAsString(SYSOID_Entranet_2) == null;
        return isEntranetSupported;
    }

    private static String getSysOid(SnmpContext device) {
        return SnmpUtils.getSysObjectID(device);

    }
}
