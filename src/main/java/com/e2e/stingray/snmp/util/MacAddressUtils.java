/*
 * Builds a MAC-style address from a prefix, the first 8 hex characters of the serial number's MD5
 * hash and the interface index in hex.
 */
package com.e2e.stingray.snmp.util;

import org.apache.commons.codec.digest.DigestUtils;

public class MacAddressUtils {
    public static final String EMPTY_MAC_ADDRESS = "00:00:00:00:00:00";

    public static String buildMacAddressFromSerial(String prefix, String serialNumber, int ifIndex) {
    	String sn = DigestUtils.md5Hex(serialNumber)
                               .substring(0, 8)
                               .toLowerCase();
    	String index = String.format("%02X", ifIndex);
        
        // The string is padded with zeros or cut to 12 characters, then colons go after every pair
        // but the last: prefix "0A", hash part "1b2c3d4e" and ifIndex 5 give "0A:1b:2c:3d:4e:05".
        String s = String.format("%-12.12s", prefix + sn + index)
                         .replaceAll(" ", "0");
    	StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 12; i ++) {
            sb.append(s.charAt(i));
            if(i < 10 && (i % 2) == 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }
}
