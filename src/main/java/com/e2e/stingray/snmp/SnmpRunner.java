/*
 * Declares the SNMP client used across the package. Setup takes a configuration, an executor, a
 * task service and a connection cap; credentials are then registered, and requests go to a target
 * host as one SnmpUser. Most request kinds come in two forms: an asynchronous one that takes a
 * listener plus a userObj handed back with the result and returns void, and a blocking one that
 * returns the ResponseEvent, TreeEvent or TableEvent results. It also receives incoming PDUs
 * through addCommandResponder and listen, carries an SnmpPipeline and two delay settings, and is
 * Closeable.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.core.data.model.configuration.SnmpConfiguration;
import com.e2e.stingray.core.service.task.TaskService;
import com.e2e.stingray.snmp.pipeline.SnmpPipeline;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.snmp4j.CommandResponder;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableListener;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;

/**
 * SnmpRunner service interface to be used snmp requests
 * 
 */
public interface SnmpRunner extends Closeable {

    public void initialize(SnmpConfiguration snmpConfig, ExecutorService executor, TaskService taskService, int maxConcurrentConnections) throws IOException;

    /**
     * Updates the snmp users to be retrieved on calls to snmp operation (get, getNext, getBulk, etc)
     * @param users - the users to add to this session
     */
    public <E extends SnmpUser> void updateUsers(E... users) throws IOException;

    /**
     * Adds the users to this session
     * @see SnmpRunner#updateUsers(SnmpUser...)
     */
    public void updateUsers(List<SnmpUser> users) throws IOException;

    public void get(InetAddress targetIp, SnmpUser user, ResponseListener listener, Object userObj, OID... oids) throws IOException;

    public ResponseEvent get(InetAddress targetIp, SnmpUser user, OID... oids) throws IOException;

    public void getNext(InetAddress targetIp, SnmpUser user, ResponseListener listener, Object userObj, OID... oids) throws IOException;

    public ResponseEvent getNext(InetAddress targetIp, SnmpUser user, OID... oids) throws IOException;

    /**
     * Here maxRepetitions comes before nonRepeaters, the reverse of the getTable and getDenseTable
     * overloads; both are int, so a swapped pair still compiles. Per GETBULK, the first
     * nonRepeaters OIDs are fetched once and each remaining OID up to maxRepetitions times.
     */
    public void getBulk(InetAddress targetIp, SnmpUser user, int maxRepetitions, int nonRepeaters, ResponseListener listener, Object userObj, OID... oids) throws IOException;

    public ResponseEvent getBulk(InetAddress targetIp, SnmpUser user, int maxRepetitions, int nonRepeaters, OID... oids) throws IOException;

    /**
     * The TreeListener receives the walk's GetNext or GetBulk events, whereas the overload below
     * gathers them into a returned list.
     */
    public void walk(InetAddress targetIp, SnmpUser user, TreeListener listener, Object userObj, OID oid);

    /**
     *  Executes a SNMP walk at the specified entity for the specified OID.
     *
     * @return a List of TreeEvent instances where each event represents the request and response of a GetNext or GetBulk request.
     */
    public List<TreeEvent> walk(InetAddress targetIp, SnmpUser user, OID oid);

    /**
     * The String, byte[], int and InetAddress overloads below issue the same SET with the value
     * given as a plain Java type.
     */
    public ResponseEvent set(InetAddress targetHost, SnmpUser user, OID oid, Variable variable) throws IOException;

    public ResponseEvent set(InetAddress targetHost, SnmpUser user, OID oid, String variable) throws IOException;

    public ResponseEvent set(InetAddress targetHost, SnmpUser user, OID oid, byte[] variable) throws IOException;

    public ResponseEvent set(InetAddress targetHost, SnmpUser user, OID oid, int variable) throws IOException;

    public ResponseEvent set(InetAddress targetHost, SnmpUser user, OID oid, InetAddress variable) throws IOException;

    /**
     * lowerBound and upperBound limit the range of row indexes fetched, as in SNMP4J TableUtils.
     */
    public void getTable(InetAddress targetIp, SnmpUser user, TableListener listener, Object userObj, OID lowerBound, OID upperBound, OID... oids);

    public void getTable(InetAddress targetIp, SnmpUser user, TableListener listener, Object userObj, OID... oids);

    public List<TableEvent> getTable(InetAddress targetIp, SnmpUser user, OID... oids);

    public List<TableEvent> getTable(InetAddress targetIp, SnmpUser user, OID lowerBound, OID upperBound, OID[] oids);

    /**
     * Dense variants mirror SNMP4J TableUtils.getDenseTable and report through the same
     * TableListener as getTable.
     */
    public void getDenseTable(InetAddress targetIp, SnmpUser user, TableListener listener, Object userObj, OID lowerBound, OID upperBound, OID... oids);

    public void getDenseTable(InetAddress targetIp, SnmpUser user, TableListener listener, Object userObj, OID... oids);

    @Override
    public void close() throws IOException;
    
    /**
     * CommandResponder is SNMP4J's callback for incoming PDUs such as traps, as opposed to replies
     * to requests sent from here.
     */
    public void addCommandResponder(CommandResponder listener);

    public void listen() throws IOException;

    public void getTable(InetAddress targetIp, SnmpUser user, TableListener listener, Object userObj, int nonRepeaters, int maxRepetitions, OID... oids);

    public void getDenseTable(InetAddress targetIp, SnmpUser user, TableListener listener, Object userObj, int nonRepeaters, int maxRepetitions, OID... oids);

    public void getDenseTable(InetAddress targetIp, SnmpUser user, TableListener listener, Object userObj, OID lowerBound, OID upperBound, int nonRepeaters, int maxRepetitions, OID... oids);

    public void getTable(InetAddress targetIp, SnmpUser user, TableListener listener, Object userObj, OID lowerBound, OID upperBound, int nonRepeaters, int maxRepetitions, OID... oids);

    public SnmpPipeline<?> getSnmpPipeline();

    public void setSnmpPipeline(SnmpPipeline<?> pipeline);

    public int getSnmpRequestDispatchDelay();

    public void setSnmpRequestDispatchDelay(int snmpRequestDispatchDelay);

    public int getSameHostRequestDelay();

    public void setSameHostRequestDelay(int sameHostRequestDelay);

    /**
     * Unlike the other set overloads, this one takes a list of credentials and returns a boolean
     * instead of a ResponseEvent.
     */
    public boolean set(InetAddress ip, List<SnmpUser> snmpCredentials, OID oid, int var);

    public void updateConfiguration(SnmpConfiguration snmpConfiguration);

    public void clearDeviceInfo(InetAddress ip, List<SnmpUser> snmpCredentials);
}
