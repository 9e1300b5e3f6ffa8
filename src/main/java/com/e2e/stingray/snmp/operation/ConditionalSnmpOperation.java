/*
 * Wraps another SnmpOperation behind a Groovy condition that is checked against the SnmpContext
 * each time runAsync is called. If the condition holds, the wrapped operation runs with the same
 * arguments. If not, this class moves the request on itself: it takes the next operation from the
 * SnmpRequest and runs it, or calls the pipeline's onExit when none remain, so a skip never stalls
 * the chain. OID methods, runSync and isSimpleOperation forward to the wrapped operation and
 * ignore the condition.
 */
package com.e2e.stingray.snmp.operation;

import com.e2e.stingray.snmp.SnmpRequest;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.e2e.stingray.snmp.util.GroovyUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EventListener;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;

/**
 * Conditional wrapper for SnmpOperation types to allow flexibility in running or not running
 * an operation.
 *
 */
public class ConditionalSnmpOperation<K extends EventListener, V> implements SnmpOperation<K, V> {
    private static final Logger logger = LoggerFactory.getLogger(ConditionalSnmpOperation.class);

    /**
     * Groovy script text that is evaluated to a boolean before each async run.
     */
    private String cond;
    private SnmpOperation<K, V> operation;

    /**
     * Retrieves the underlying operation being wrapped
     * @return
     */
    public SnmpOperation<K, V> getOperation() {
        return operation;
    }

    /**
     * Sets the underlying operation being wrapped
     * @param operation
     */
    public void setOperation(SnmpOperation<K, V> operation) {
        this.operation = operation;
    }

    /**
     * Retrieves the conditional groovy script
     * @return
     */
    public String getCond() {
        return cond;
    }

    /**
     * Sets the conditional groovy script that will be invoked to determine
     * if this operation {@link #operation} should be invoked
     * @param cond
     */
    public void setCond(String cond) {
        this.cond = cond;
    }

    @Override
    public void addOid(String oid) {
        // addOid and setOid do nothing while no operation is set, but the getters and run methods
        // below dereference it without a check, so set the operation first.
        if (operation != null) {
            operation.addOid(oid);
        }
    }

    @Override
    public void setOid(String oid) {
        if (operation != null) {
            operation.setOid(oid);
        }
    }

    @Override
    public List<OID> getOids() {
        return operation.getOids();
    }

    @Override
    public List<String> getOidStrings() {
        return operation.getOidStrings();
    }

    @Override
    public void runAsync(SnmpRunner runner, InetAddress ip, SnmpUser user, K listener, Object userHandle) throws IOException {
        // userHandle must be an SnmpContext, or this cast throws ClassCastException.
        if (GroovyUtil.evaluateAsBoolean((SnmpContext) userHandle, cond, false)) {
            logger.debug("IP: {} SNMP operation condition ({}) = true... executing operation: {}", ip, cond, this);

            logger.debug("Listener: {}", listener);
            logger.debug("user: {}", user);
            logger.debug("context: {}", userHandle);
            operation.runAsync(runner, ip, user, listener, userHandle);
        } else {
            logger.debug("... condition({}) = false... skipping operation: {}", cond, this);
            // we are skipping the operation due to condition not matching at runtime... move to next operation
            SnmpContext context = (SnmpContext)userHandle;
            // On the skip path the runner, target IP and user come from the SnmpRequest, not from
            // this call's arguments. The listener and userHandle are passed through unchanged, so
            // the next operation reports into the same context.
            SnmpRequest snmpRequest = context.getSnmpRequest();
            if (snmpRequest.hasMoreOperations()) {
                SnmpOperation snmpOperation = snmpRequest.getNextOperation();
                logger.debug(" ... moving to next operation ({}) ", snmpOperation);
                snmpOperation.runAsync(snmpRequest.getRunner(), snmpRequest.getTargetIp(),
                        snmpRequest.getCurrentUser(), listener, userHandle);
            } else {
                logger.debug("No more SNMP operations... exiting");
                // The chain has no operations left, so the pipeline is told to finish this
                // context.
                context.getPipeline().onExit(context);
            }
        }
    }

    @Override
    public V runSync(SnmpRunner runner, InetAddress ip, SnmpUser user) throws IOException {
        // Runs the wrapped operation without evaluating cond.
        return operation.runSync(runner, ip, user);
    }

    @Override
    public boolean isSimpleOperation() {
        return operation.isSimpleOperation();
    }

    @Override
    public String toString() {
        // With cond "true" the output is just the wrapped operation's string. With any other cond,
        // such as null or "x > 1", it prints as ConditionalSnmpOperation[cond=...,op=...].
        if (StringUtils.equals("true", cond) && operation != null) {
            return operation.toString();
        }
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("cond", cond).append("op", operation).toString();
    }
}
