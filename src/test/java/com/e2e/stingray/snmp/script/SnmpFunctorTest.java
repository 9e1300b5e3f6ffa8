/*
 * Tests two table helpers of SnmpFunctor over an SnmpContext: finding the lowest row index of a
 * table, and searching a table's values with a regex.
 */
package com.e2e.stingray.snmp.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.e2e.stingray.snmp.SnmpVariable;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OctetString;

class SnmpFunctorTest {

    /**
     * Records each index as a row of the given table in a new loopback context, then wraps that
     * context in an SnmpFunctor.
     */
    private static SnmpFunctor table(String tableOid, String... indexes) {
        SnmpContext context = new SnmpContext(InetAddress.getLoopbackAddress());
        for (String index : indexes) {
            context.addTableRowIndex(tableOid, index);
        }
        return new SnmpFunctor(context);
    }

    @Test
    void minTableIndexComparesIndexPartsAsNumbers() {
        // Indexes are compared part by part as numbers. 2.9 is below 2.10 because 9 < 10, although
        // "2.10" sorts first as text. 2.9 also comes before 2.9.1, since it is a prefix of it. So
        // 2.9 is the smallest.
        assertEquals("2.9", table("1.3.6.1.4.1.99.5", "3.1", "2.10", "2.9.1", "2.9").findMinTableIndex("1.3.6.1.4.1.99.5"));
        // a part that is not a number clears the result, whatever follows
        assertNull(table("1.3.6.1.4.1.99.5", "1.5", "1.a", "2").findMinTableIndex("1.3.6.1.4.1.99.5"));
    }

    @Test
    void regexSearchFindsRowsWithMultiPartIndexes() {
        SnmpContext context = new SnmpContext(InetAddress.getLoopbackAddress());
        // The value sits two arcs under the table OID, at 1.2. It is only in the MIB objects and
        // is never registered as a row index.
        context.getMibObjs().put("1.3.6.1.4.1.99.5.1.2", SnmpVariable.instance(new OctetString("eth0")));
        // The matching value under the table is returned, and toString gives its text.
        assertEquals("eth0", new SnmpFunctor(context).findVarByRegex("1.3.6.1.4.1.99.5", "eth.*").toString());
    }
}
