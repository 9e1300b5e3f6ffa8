/*
 * Base class for operations that answer with a single ResponseEvent through a ResponseListener.
 * isSimpleOperation always returns true here, which separates these from table and walk
 * operations.
 */
package com.e2e.stingray.snmp.operation;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;

public abstract class SnmpSimpleOperation extends AbstractSnmpOperation<ResponseListener, ResponseEvent> {

    public SnmpSimpleOperation() {

    }

    @Override
    public String toString() {
        // Prints the OID strings as given, not the parsed OIDs.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("oids", oidStrings.toArray()).toString();
    }

    /**
     * Returns true, since these types of operations use the {@code ResponseListener}
     * model
     *
     * @return
     */
    @Override
    public boolean isSimpleOperation() {
        return true;
    }

}
