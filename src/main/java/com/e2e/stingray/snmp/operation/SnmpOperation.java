package com.e2e.stingray.snmp.operation;

import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EventListener;
import java.util.List;

import org.snmp4j.smi.OID;

/**
 * Interface that defines a SNMP operation
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_class")
public interface SnmpOperation<K extends EventListener, V> {

    /**
     * Add an OID to the operation
     * @param oid
     */
    void addOid(String oid);

    /**
     * Replace the current list of OIDs with this oid
     * @param oid
     */
    void setOid(String oid);

    /**
     * Executes the SNMP operation asynchronously
     * @param runner
     * @param ip
     * @param user
     * @param listener
     * @param userHandle
     * @throws IOException if operation fails
     */
    void runAsync(SnmpRunner runner, InetAddress ip, SnmpUser user, K listener, Object userHandle) throws IOException;

    /**
     * Executes the SNMP operation synchronously
     * @param runner
     * @param ip
     * @param user
     * @return the result of the operation
     * @throws IOException if operation fails
     */
    V runSync(SnmpRunner runner, InetAddress ip, SnmpUser user) throws IOException;


    /**
     * An operation is simple if it uses the {@code ResponseListener} model
     * and is a {@link SnmpSimpleOperation} operation
     * @return
     */
    @JsonIgnore
    boolean isSimpleOperation();

    /**
     * Retrieves the list of {@link OID} objects associated to this operation
     * @return List&lt;OID&gt; objects representing the current operation OIDs
     */
    List<OID> getOids();

    /**
     * Retrieves the list of OIDs as strings
     * @return
     */
    List<String> getOidStrings();
}
