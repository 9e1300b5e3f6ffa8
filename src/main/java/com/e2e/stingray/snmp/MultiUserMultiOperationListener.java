/*
 * Drives a chain of SNMP operations for one SnmpContext, which travels as each event's user
 * object. A failure reruns the current operation with the request's next user, or records a
 * failure and ends the pipeline when no users are left. Failures come from the base listener's
 * timeout, error and USM checks, or from a table or tree walk ending with a non-OK status. A
 * success passes the data to the context's own response listener and records it. It then keeps
 * only the user that answered and starts the next operation with that user, ending the pipeline
 * after the last one. Table and tree walks feed each row or batch to that listener as a synthetic
 * ResponseEvent.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.snmp.operation.SnmpOperation;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.security.SnmpUser;
import com.google.common.collect.Lists;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableListener;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;

/***
 *
 * Response listener that attempts multiple SNMP users in the event that the original user failed
 *
 */
public class MultiUserMultiOperationListener extends AbstractResponseListener
    implements TableListener, TreeListener {

  private static final Logger logger = LoggerFactory.getLogger(MultiUserMultiOperationListener.class);

  /**
   * Set when a table or tree walk ends, whatever its status; reported through isFinished.
   */
  private boolean finished;

  @Override
  protected void handleUnsuccessfulResponse(final ResponseEvent event) {
    processUnsuccessfulResponse((SnmpContext) event.getUserObject());
  }


  private void processUnsuccessfulResponse(final SnmpContext context) {
    context.getPipeline().refreshSnmpStatus();
    final SnmpRequest snmpRequest = context.getSnmpRequest();
    final SnmpOperation snmpOperation = snmpRequest.getCurrentOperation();
    // Index 4 holds the user; it is replaced by the next user below, so the error log names the
    // user whose retry could not be sent.
    final Object[] argArray = getLogMessageArgs(context);

    logger.warn("{} ({}{} - {}) - SNMP request timed out: (user={},op={})", argArray);

    // The same operation is retried rather than restarted from the first, and this listener is
    // passed again so its response comes back here.
    if (snmpRequest.hasMoreUsers()) {
      try {
        final SnmpUser nextUser = snmpRequest.getNextUser();
        argArray[4] = nextUser;
        snmpOperation.runAsync(snmpRequest.getRunner(),
            snmpRequest.getTargetIp(),
            nextUser, this, context);
      } catch (final IOException e) {
        logger.error("{} ({}{} - {}) - Error attempting next SNMP user: " +
            "(user={},op={}) - skipping remaining operations", argArray);
        context.addSnmpRequestFailure();
        context.getPipeline().onExit(context);
      }
    } else {
      // Out of users: the request counts as failed and the pipeline is told to exit, which ends
      // this chain.
      context.addSnmpRequestFailure();
      context.getPipeline().onExit(context);
    }
  }

  private Object[] getLogMessageArgs(final SnmpContext context) {
    final Object[] objects = {
        context.getHostAddress(),
        context.get("deviceModel"),
        context.get("deviceRole"),
        context.get("pipelineConfiguration"),
        context.getSnmpRequest().getCurrentUser(),
        context.getSnmpRequest().getCurrentOperation()};

    // Nulls become empty strings so each of the six log placeholders prints something.
    for (int i = 0 ; i< objects.length; i++) {
      if (objects[i] == null) {
        objects[i] = "";
      }
    }
    return objects;
  }

  @Override
  protected void handleSuccessfulResponse(final ResponseEvent event) {
    final SnmpContext context = (SnmpContext) event.getUserObject();
    final SnmpRequest snmpRequest = context.getSnmpRequest();
    // The context's listener consumes the data before success is counted and the next operation
    // starts.
    context.getResponseListener().onResponse(event);
    context.addSnmpRequestSuccess();
    postProcessSuccessfulOperations(context, snmpRequest);
  }

  private void postProcessSuccessfulOperations(final SnmpContext context, final SnmpRequest snmpRequest) {
    try {
      logger.debug("{} - Response received... ", snmpRequest);
      context.getPipeline().refreshSnmpStatus();

      // Attempt to save the successful user/version/port which did not timeout so we don't need
      // to re-query for other operations
      final SnmpUser currentUser = snmpRequest.getCurrentUser();
      context.setSnmpUsers(Lists.newArrayList(currentUser));
      context.setSnmpVersion(currentUser.getVersion());
      context.setSnmpPort(currentUser.getPort());
      snmpRequest.retainCurrentUserOnly();

      // Operations run one at a time: each success starts the next with the same user through this
      // same listener.
      if (snmpRequest.hasMoreOperations()) {
        final SnmpOperation snmpOperation = snmpRequest.getNextOperation();
        snmpOperation.runAsync(snmpRequest.getRunner(),
            snmpRequest.getTargetIp(), currentUser, this, context);
      } else {
        logger.debug("No more SNMP operations... exiting");
        context.getPipeline().onExit(context);
      }

    } catch (final IOException e) {
      // A send failure for the next operation ends the chain; the remaining operations are not
      // attempted.
      context.addSnmpRequestFailure();
      logger.warn("{} - Error executing snmp operation: {}", snmpRequest, e);
      context.getPipeline().onExit(context);
    }
  }

  @Override
  public boolean next(final TableEvent event) {
    SnmpContext context = null;
    SnmpRequest request = null;
    try {
      final OID index = event.getIndex();
      final VariableBinding[] columns = event.getColumns();

      // A row lacking an index or columns is skipped, but the walk continues.
      if (index == null || columns == null) {
        return true;
      }

      final PDU pdu = new PDU();

      logger.debug("Index = " + index);
      int firstNonNullColumn = -1;
      // Every column, null ones included, goes into the PDU, while the first non-null column is
      // remembered for deriving the table OID.
      for (int i = 0; i < columns.length; i++) {
        final VariableBinding nextBinding = columns[i];
        logger.debug("{}", nextBinding);
        pdu.add(nextBinding);
        if (nextBinding != null && firstNonNullColumn < 0) {
          firstNonNullColumn = i;
        }
      }

      context = (SnmpContext) event.getUserObject();
      final ResponseEvent responseEvent = new ResponseEvent(event.getSource(), null, null, pdu, context);
      request = context.getSnmpRequest();

      if (context.getResponseListener() != null) {
        context.getResponseListener().onResponse(responseEvent);
      }

      // A row whose columns are all null stops the walk, after the listener has already seen it.
      if (firstNonNullColumn < 0) {
        // cancel processing
        return false;
      }

      // A column OID is table OID, entry, column, then index, so trimming index length plus two
      // leaves the table OID, which the next line reads from the same binding; for
      // 1.3.6.1.2.1.2.2.1.2.5 with index 5 this gives 1.3.6.1.2.1.2.2.
      columns[firstNonNullColumn].getOid().trim(index.size() + 2);

      context.addTableRowIndex(columns[firstNonNullColumn].getOid().toString(), new OID(index.getValue()).toString());

      // continue processing
      return true;
    } catch (final Exception e) {
      // Any exception stops the walk instead of propagating into the table walker.
      logger.error("Error thrown during handling of SNMP response (request=" + request + ")", e);
      return false;
    }
  }


  @Override
  public void finished(final TableEvent event) {
    // Row data was already forwarded in next, so a successful end only counts the success and
    // moves to the next operation.
    if (event.getStatus() == TableEvent.STATUS_OK) {
      final SnmpContext context = (SnmpContext) event.getUserObject();
      context.addSnmpRequestSuccess();
      postProcessSuccessfulOperations(context, context.getSnmpRequest());
    } else {
      processUnsuccessfulResponse((SnmpContext) event.getUserObject());
    }
    this.finished = true;
  }

  @Override
  public void finished(final TreeEvent event) {
    if (event.getStatus() != TreeEvent.STATUS_OK) {
      processUnsuccessfulResponse((SnmpContext) event.getUserObject());
    } else {
      // Passes this event's bindings through next, so the context listener sees them before the
      // chain moves on.
      next(event);
      final SnmpContext context = (SnmpContext) event.getUserObject();
      context.addSnmpRequestSuccess();
      postProcessSuccessfulOperations(context, context.getSnmpRequest());
    }
    this.finished = true;
  }

  @Override
  public boolean next(final TreeEvent event) {
    final PDU pdu = new PDU();
    final VariableBinding[] bindings = event.getVariableBindings();
    pdu.addAll(bindings);
    final ResponseEvent responseEvent = new ResponseEvent(event.getSource(), null, null, pdu, event.getUserObject());
    final SnmpContext context = (SnmpContext) event.getUserObject();
    context.getResponseListener().onResponse(responseEvent);
    return true;
  }

  /**
   * Get finished status
   *
   * @return boolean
   */
  @Override
  public boolean isFinished() {
    return this.finished;
  }
}
