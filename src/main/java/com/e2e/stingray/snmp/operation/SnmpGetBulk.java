/*
 * Issues an SNMP GETBULK for all of the operation's OIDs, using configurable max-repetitions and
 * non-repeaters counts. It can run asynchronously through a ResponseListener or block and return
 * the ResponseEvent.
 */
package com.e2e.stingray.snmp.operation;

import com.e2e.stingray.snmp.SnmpConstants;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.security.SnmpUser;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;

/**
 * Implements the SNMP GetBulk operation
 *
 */
public class SnmpGetBulk extends SnmpSimpleOperation {
    /**
     * Starts from the SnmpConstants default. The setter accepts any int without a range check.
     */
    private int maxRepetitions = SnmpConstants.DEFAULT_MAX_REPETITIONS;
    private int nonRepeaters = SnmpConstants.DEFAULT_NON_REPEATERS;

    public SnmpGetBulk() {}

    /**
     * Returns the maximum number of repetitions
     * @return
     */
    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    /**
     * Sets the maximum number of repetitions
     * @param maxRepetitions
     */
    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    /**
     * Retrieves the number of non-repeaters
     * @return
     */
    public int getNonRepeaters() {
        return nonRepeaters;
    }

    /**
     * Sets the number of non-repeaters
     * @param nonRepeaters
     */
    public void setNonRepeaters(int nonRepeaters) {
        this.nonRepeaters = nonRepeaters;
    }

    @Override
    public void runAsync(SnmpRunner runner, InetAddress ip, SnmpUser user, ResponseListener listener, Object userHandle) throws IOException {
        // In a GETBULK request the first nonRepeaters OIDs get one successor each, and the rest
        // are repeated up to maxRepetitions times. For example, with nonRepeaters=1,
        // maxRepetitions=10 and OIDs [A, B], A is answered once and B with up to 10 successors.
        runner.getBulk(ip,
                user,
                maxRepetitions,
                nonRepeaters,
                listener, userHandle, getOidArray());
    }

    @Override
    public ResponseEvent runSync(SnmpRunner runner, InetAddress ip, SnmpUser user) throws IOException {
        return runner.getBulk(ip,
                user,
                maxRepetitions,
                nonRepeaters,
                getOidArray());
    }

    @Override
    public String toString() {
        // Prints the parsed OIDs together with both counts.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("oids", getOidArray()).append("maxRepetitions", maxRepetitions).append("nonRepeaters", nonRepeaters).toString();
    }
}
