/*
 * Collects an object id, severity, timestamp and event data, and fire() turns them into an SNMP
 * trap. On each call fire() reads the trap configuration and walks every SnmpTrapOid in
 * declaration order. Each OID takes its value from the event data or from the three fixed fields,
 * and every non-null value becomes a string variable under an OID built from the configured
 * enterprise OID. The trap goes to all configured addresses, and a failed send is logged, not
 * thrown.
 */
package com.e2e.stingray.core.data.model.notification;

import com.e2e.stingray.core.data.model.configuration.SnmpTrapConfiguration;
import com.e2e.stingray.core.data.model.data.Timestamp;
import com.e2e.stingray.core.data.model.event.CoreEventData;
import com.e2e.stingray.core.data.model.event.EventData;
import com.e2e.stingray.core.data.model.rule.EventSeverity;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.snmp.trap.SnmpTrap;
import com.e2e.stingray.snmp.trap.SnmpTrapOid;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * A notification sent on as an SNMP trap to the destinations of the trap configuration.
 */
public class SnmpTrapNotificationEvent {

    private static final Logger logger = LoggerFactory.getLogger(SnmpTrapNotificationEvent.class);

    private String objectId;
    private EventSeverity severity;
    private Timestamp timestamp;
    /**
     * Keyed by any EventData implementation; fire() treats a null value put here the same as an
     * absent one.
     */
    private final Map<EventData, Object> data = new HashMap<>();

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setSeverity(EventSeverity severity) {
        this.severity = severity;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public void setData(EventData key, Object value) {
        data.put(key, value);
    }

    /**
     * Sends the event as a trap: one variable per trap OID that has a value, under the configured
     * enterprise OID; a cleared event is sent as a clear.
     */
    public void fire() {
        SnmpTrapConfiguration configuration = ServiceLocator.getConfigurationService()
                .retrieveConfiguration(SnmpTrapConfiguration.class);
        Map<SnmpTrapOid, Object> values = new EnumMap<>(SnmpTrapOid.class);
        values.put(SnmpTrapOid.OBJECT_ID, objectId);
        values.put(SnmpTrapOid.SEVERITY, severity);
        values.put(SnmpTrapOid.DATE_TIME, timestamp);
        List<VariableBinding> variables = new ArrayList<>();
        for (SnmpTrapOid trapOid : SnmpTrapOid.values()) {
            // An OID with a data key reads only the data map; only OIDs without a data key fall
            // back to the fixed fields held in values.
            Object value = trapOid.getData() != null ? data.get(trapOid.getData()) : values.get(trapOid);
            if (value != null) {
                // Every value is sent as an OctetString of its toString(), so the severity goes as
                // its enum name and a number goes as text.
                variables.add(new VariableBinding(new OID(trapOid.getOid(configuration.getEnterpriseOid())),
                        new OctetString(value.toString())));
            }
        }
        SnmpTrap trap = new SnmpTrap(new ArrayList<>(configuration.getIpAddresses()), variables,
                BooleanUtils.isTrue((Boolean) data.get(CoreEventData.CLEARED)));
        try {
            ServiceLocator.getSnmpTrapService().sendTrap(trap);
        } catch (Exception e) {
            logger.error("Could not send the notification of {} as a trap", objectId, e);
        }
    }
}
