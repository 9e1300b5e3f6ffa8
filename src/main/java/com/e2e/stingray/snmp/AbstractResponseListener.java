package com.e2e.stingray.snmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;

/**
 * Sorts each response into timeout, agent error or success, calls the matching hook, then always
 * calls handleResponse for every request.
 */
public abstract class AbstractResponseListener implements ResponseListener {

  private static final Logger logger = LoggerFactory.getLogger(AbstractResponseListener.class);

  /**
   * Callback method for response handling. The method unbinds the listener.
   *
   * @param event the response event.
   */
  @Override
  public void onResponse(final ResponseEvent event) {
    // hack since cancel is not defined in interface
    final Object o = event.getSource();
    // Only a source that is an Snmp session can be cancelled. Cancelling unbinds this listener so
    // it is not called again for the same request.
    if (o instanceof Snmp) {
      ((Snmp) o).cancel(event.getRequest(), this);
    }

    final PDU response = event.getResponse();
    final PDU request = event.getRequest();

    // A null response means the request timed out. Error status 2 (noSuchName) is treated like
    // noError, so a missing object ends up as a success.
    if (response == null) {
      logger.debug("{} - Request {} timed out", event.getUserObject(), request);
      logger.debug("Response: {}", response);
      logger.debug("Error: {}", event.getError());
      logger.debug("Peer address: {}", event.getPeerAddress());
      this.handleUnsuccessfulResponse(event);
    } else if (response.getErrorStatus() != PDU.noError
        && response.getErrorStatus() != PDU.noSuchName) {
      logger.debug("{} - Request {} error", event.getUserObject(), request);
      logger.debug("Response: {}", response);
      logger.debug("Error: {} ({})", event.getError(), response.getErrorStatus());
      logger.debug("Peer address: {}", event.getPeerAddress());
      this.handleUnsuccessfulResponse(event);
    } else if (response.size() > 0 && response.get(0).getOid().startsWith(SnmpConstants.USM_STATS_OID_PREFIX)) {
      // A first binding under the USM stats OID prefix counts as unsuccessful even when the error
      // status is 0.
      logger.debug("{} - Request {} error", event.getUserObject(), request);
      logger.debug("Response: {}", response);
      logger.debug("Error: {}", response.get(0).getOid());
      logger.debug("Peer address: {}", event.getPeerAddress());
      this.handleUnsuccessfulResponse(event);
    } else {
      this.handleSuccessfulResponse(event);
    }

    // all requests
    this.handleResponse(event);
  }

  /**
   * Allow subclasses to do further processing upon receiving response.
   *
   * Default implementation does nothing.
   *
   * @param event
   */
  protected void handleResponse(final ResponseEvent event) {
  }

  /**
   * Allow subclasses to do further processing upon unsuccessful response.
   *
   * Default implementation does nothing.
   *
   * @param event
   */
  protected void handleUnsuccessfulResponse(final ResponseEvent event) {

  }

  /**
   * Allow subclasses to do further processing upon successful response.
   *
   * Default implementation does nothing.
   *
   * @param event
   */
  protected void handleSuccessfulResponse(final ResponseEvent event) {
  }
}
