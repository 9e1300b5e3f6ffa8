/*
 * Each constant pairs an OID suffix under a configured enterprise OID with the event data key that
 * trap variable carries, such as the test-trap message sent under MESSAGE.
 */
package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.core.data.model.event.CoreEventData;
import com.e2e.stingray.core.data.model.event.EventData;

public enum SnmpTrapOid {
    MESSAGE(".1", CoreEventData.MESSAGE),
    OBJECT_IP(".2", CoreEventData.OBJECT_IP),
    OBJECT_SERIAL(".3", CoreEventData.OBJECT_SERIAL),
    SERVICE(".4", CoreEventData.SERVICE),
    RULE(".6", CoreEventData.RULE),
    /**
     * getData returns null for this constant and also for SEVERITY and DATE_TIME.
     */
    OBJECT_ID(".7", null),
    OBJECT_NAME(".8", CoreEventData.OBJECT_NAME),
    SEVERITY(".9", null),
    HOST_NAME(".10", CoreEventData.HOST_NAME),
    HOST_IP(".11", CoreEventData.HOST_IP),
    URL(".13", CoreEventData.URL),
    DATE_TIME(".14", null);

    private final String oid;
    private final EventData data;

    SnmpTrapOid(String oid, EventData data) {
        this.oid = oid;
        this.data = data;
    }

    /**
     * The suffix is appended as plain text, so an enterprise OID of 1.2.3 with MESSAGE gives
     * 1.2.3.1.
     */
    public String getOid(String enterpriseOid) {
        return enterpriseOid + oid;
    }

    public EventData getData() {
        return data;
    }
}
