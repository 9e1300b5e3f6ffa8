/*
 * Describes one settable device value: its OID and the type its new value takes.
 */
package com.e2e.stingray.core.data.model.changemanagement;

/**
 * A configurable value of a device: its OID (numeric or textual) and how the value is typed.
 */
public class SnmpConfigData {

    public enum DataType {
        STRING, INTEGER, ENUM, LONG, DOUBLE
    }

    private String oid;
    private DataType dataType;

    public String getOid() {
        return oid;
    }

    public DataType getDataType() {
        return dataType;
    }
}
