/*
 * Stored profiles are handled polymorphically: Jackson writes the full class name into "_class"
 * and uses it to choose the class when reading.
 */
package com.e2e.stingray.core.data.model.snmp;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A stored SNMP device profile; its "_class" names the implementation.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_class")
public interface SnmpCollection {

    String getId();

    String getGroup();

    /**
     * @return the position within the group, null for last
     */
    Integer getOrder();
}
