package com.e2e.stingray.snmp;

import java.io.IOException;
import java.net.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Adapted from {@link org.snmp4j.transport.DefaultUdpTransportMapping} to provide some additional functionality
 */
public class ThrottledTransportMapping extends DefaultUdpTransportMapping {

    private static final Logger logger = LoggerFactory.getLogger(ThrottledTransportMapping.class);

    public ThrottledTransportMapping(final int timeout) throws IOException {
        super();
        //set async message processing support for this transport mapping
        super.setAsyncMsgProcessingSupported(true);
        //set default timeout for this transport mapping
        super.setSocketTimeout(timeout);
    }

    public boolean isClosed() {
        // The field is read once, so the null check and the call act on the same socket even if
        // the field is replaced concurrently.
        DatagramSocket s = socket;
        // With no socket, all three state checks report false.
        return s != null ? s.isClosed() : false;
    }

    public boolean isBound() {
        DatagramSocket s = socket;
        return s != null ? s.isBound() : false;
    }

    public boolean isConnected() {
        DatagramSocket s = socket;
        return s != null ? s.isConnected() : false;
    }

    /**
     * Override the superclass close() method in order to disconnect from the socket first in case it still thinks it
     * is connected.
     */
    @Override
    public void close() {
        DatagramSocket s = socket;
        // A disconnect failure is only logged, so super.close() still runs. Neither step lets an
        // Exception escape.
        if (s != null && s.isConnected()) {
            logger.info("Disconnecting from socket");
            try {
                s.disconnect();
            } catch (Exception e) {
                logger.error("Error while disconnecting socket", e);
            }
        }
        logger.info("Closing transport mapping");
        try {
            super.close();
        } catch (Exception e) {
            logger.error("Error while closing DefaultUdpTransportMapping", e);
        }
    }

    /**
     * Package-private access to the inherited socket field. It may return null.
     */
    DatagramSocket getSocket() {
        return socket;
    }

}
