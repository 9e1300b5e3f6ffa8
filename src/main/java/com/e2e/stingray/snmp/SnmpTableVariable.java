/*
 * Immutable pair of an OID and an SnmpVariable, both set once in the constructor and exposed only
 * through getters.
 */
package com.e2e.stingray.snmp;

import org.snmp4j.smi.OID;

public class SnmpTableVariable {
    private final OID oid;
    private final SnmpVariable variable;

    public SnmpTableVariable(OID oid, SnmpVariable variable) {
        this.oid = oid;
        this.variable = variable;
    }

    public OID getOid() {
        return oid;
    }

    public SnmpVariable getVariable() {
        return variable;
    }
}
