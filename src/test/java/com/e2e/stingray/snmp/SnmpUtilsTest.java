/*
 * Checks how SnmpUtils parses OID strings: numeric OIDs with an "a-b" range on the last arc,
 * textual names resolved through the MIBs, table names, and the inputs it refuses or answers with
 * null.
 */
package com.e2e.stingray.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;

class SnmpUtilsTest {

    @Test
    void numericRangesExpandOnTheLastArc() {
        // "1-3" on the last arc gives three OIDs, ending in 1, 2 and 3.
        assertEquals(Arrays.asList(new OID("1.3.6.1.2.1.2.2.1.2.1"), new OID("1.3.6.1.2.1.2.2.1.2.2"),
                new OID("1.3.6.1.2.1.2.2.1.2.3")), SnmpUtils.parseOid("1.3.6.1.2.1.2.2.1.2.1-3"));
        // Equal bounds give a single OID.
        assertEquals(Arrays.asList(new OID("1.3.6.1.2.1.1.5.0")), SnmpUtils.parseNumericOid("1.3.6.1.2.1.1.5.0-0"));
        // A second dash is refused.
        assertThrows(IllegalArgumentException.class, () -> SnmpUtils.parseNumericOid("1.3.6-1-2"));
        // An empty arc between two dots is refused.
        assertThrows(IllegalArgumentException.class, () -> SnmpUtils.parseOid("1.3..6"));
    }

    @Test
    void textualOidsResolveThroughTheMibs() {
        // A MIB name with an instance suffix resolves to the numeric OID, and a range also works
        // after a module-qualified name.
        assertEquals(Arrays.asList(new OID("1.3.6.1.2.1.1.5.0")), SnmpUtils.parseOid("sysName.0"));
        assertEquals(Arrays.asList(new OID("1.3.6.1.2.1.2.2.1.2.1"), new OID("1.3.6.1.2.1.2.2.1.2.2")),
                SnmpUtils.parseOid("IF-MIB::ifDescr.1-2"));
        assertEquals(Arrays.asList(new OID("1.3.6.1.2.1.2.2")), SnmpUtils.parseTableOid("ifTable"));
        // An unknown name gives null and does not throw.
        assertNull(SnmpUtils.parseTextualOid("noSuchObject.0"));
    }
}
