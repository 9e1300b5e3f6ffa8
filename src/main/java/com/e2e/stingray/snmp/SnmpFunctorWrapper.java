/*
 * Turns script-level setVar calls into SNMP SET requests against one fixed host with one write
 * credential. Each typed overload wraps its value in the matching SNMP4J Variable and hands off to
 * the Variable overload. That overload maps the oid text through getVariableOid, sends a blocking
 * set through SnmpRunner and lets checkResponse reduce the ResponseEvent to a boolean. On success,
 * every OID echoed in the response is dropped from the shared active map.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.SnmpFunctor;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * @see SnmpFunctor
 */
@SuppressWarnings({"UnusedDeclaration"})
public class SnmpFunctorWrapper extends SnmpFunctor {

    private static final Logger logger = LoggerFactory.getLogger(SnmpFunctorWrapper.class);
    private final SnmpRunner snmpRunner;
    private final InetAddress host;
    private final SnmpUser writeUser;
    // Shared with ActiveSnmpContext; this class only removes from it, keyed by the dotted text
    // that OID.toString() produces, so entries stored under any other text form stay in place.
    private final ActiveSnmpContext.ActiveMap activeMap;

    public SnmpFunctorWrapper(SnmpContext snmpContext, SnmpRunner snmpRunner, InetAddress host, SnmpUser writeUser, ActiveSnmpContext.ActiveMap activeMap) {
        super(snmpContext);
        this.snmpRunner = snmpRunner;
        this.host = host;
        this.writeUser = writeUser;
        this.activeMap = activeMap;
    }

    private boolean checkResponse(ResponseEvent res) {
        logger.debug("Checking response " + toString(res));
        PDU respPDU = res.getResponse();

        // A missing response PDU or any non-zero error status counts as failure, and the active
        // map is then left untouched.
        if (respPDU == null || respPDU.getErrorStatus() != PDU.noError) {
            logger.warn("Error in SNMP response: {}", respPDU != null ? respPDU.getErrorStatus() : "");
            return false;
        }

        // en caso de exito, removemos todos los oids del mapa de variables activo porque quiere decir
        // que ya fueron actualizados con el valor real
        for (int i = 0; i < respPDU.size(); i++) {
            activeMap.remove(respPDU.get(i).getOid().toString());
        }
        return true;
    }

    @Override
    public boolean setVar(String oid, int value) throws IOException {
        // Integer32 makes the value go out with SNMP INTEGER type, while the String and byte[]
        // overloads both send an OctetString.
        return setVar(oid, new Integer32(value));
    }

    @Override
    public boolean setVar(String oid, String value) throws IOException {
        return setVar(oid, new OctetString(value));
    }

    @Override
    public boolean setVar(String oid, byte value[]) throws IOException {
        return setVar(oid, new OctetString(value));
    }

    @Override
    public boolean setVar(String oid, InetAddress value) throws IOException {
        return setVar(oid, new IpAddress(value));
    }

    @Override
    public boolean setVar(String oid, Variable value) throws IOException {
        logger.debug("setVar " + host + " " + writeUser + " " + oid + " " + value);
        // An IOException from the runner propagates to the caller instead of turning into false.
        ResponseEvent res = snmpRunner.set(host, writeUser, new OID(getVariableOid(oid)), value);
        return checkResponse(res);
    }

    private String toString(ResponseEvent res) {
        if (res == null)
            return "<null>";

        StringBuilder sb = new StringBuilder("SNMP ResponseEvent: (");
        // The event's hash code tags the log line so several lines about the same event can be
        // matched up.
        sb.append(res.hashCode()).append(") ");
        Exception err = res.getError();
        if (err != null)
            sb.append(err).append(" / ");

        sb.append(res.getResponse());
        return sb.toString();
    }
}
