/*
 * Holds the OIDs for an SNMP operation in two lists: the parsed OID objects that go into requests,
 * and the strings as they were given, which Jackson reads and writes under the name "oids". Every
 * add goes through addOid, which parses the string and appends to both lists. setOid empties both
 * lists before adding, and setOidStrings rebuilds from a deserialized list. Subclasses hand
 * getOidArray() to the runner.
 */
package com.e2e.stingray.snmp.operation;

import com.e2e.stingray.snmp.SnmpUtils;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;

/**
 * Abstract operation class that provides methods to manage list of OIDs associated with
 * the specified operation
 *
 */
public abstract class AbstractSnmpOperation<K extends EventListener, V> implements SnmpOperation<K, V> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractSnmpOperation.class);

    @JsonIgnore
    protected final List<OID> oids = new ArrayList<>();

    protected List<String> oidStrings = new ArrayList<>();

    public AbstractSnmpOperation() {}

    @Override
    public void addOid(String oidString) {
        // One string can give any number of OIDs, but oidStrings always gains exactly one entry
        // per call.
        List<OID> parsedOids = SnmpUtils.parseOid(oidString);
        if (parsedOids == null) {
            logger.warn("OID: {} returned null list", oidString);
            // A null result is logged and treated as empty, so the string is still recorded even
            // though no OID is added.
            parsedOids = Collections.emptyList();
        }
        oids.addAll(parsedOids);
        oidStrings.add(oidString);
    }


    /**
     * Returns an array of {@link OID} objects active in the operation
     * @return array of oids
     */
    protected OID[] getOidArray() {
        return oids.toArray(new OID[oids.size()]);
    }


    @Override
    public void setOid(String oid) {
        oids.clear();
        oidStrings.clear();
        addOid(oid);
    }

    @Override
    public List<OID> getOids() {
        return oids;
    }

    @Override
    @JsonGetter("oids")
    public List<String> getOidStrings() {
        return oidStrings;
    }

    @JsonSetter("oids")
    public void setOidStrings(List<String> oids) {
        // Starts a fresh string list, then addOid fills it and appends the parsed OIDs for each
        // incoming string.
        this.oidStrings = new ArrayList<>();
        oids.forEach(this::addOid);
    }

    @Override
    public String toString() {
        return "AbstractSnmpOperation [oids=" + oids + ", oidStrings=" + oidStrings + "]";
    }


}
