/*
 * Privacy (encryption) protocols a v3 user can be set to.
 */
package com.e2e.stingray.core.data.model.snmp;

public enum SnmpPrivacyType {
    AES, AES_128, AES_192, AES_256, DES, DES_V3
}
