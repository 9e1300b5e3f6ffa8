/*
 * Read-only settings for one trap OID. The action is held as a class, not an instance, so whatever
 * handles the trap has to create the action itself.
 */
package com.e2e.stingray.core.data.model.snmp;

/**
 * How a trap OID is handled: the action run, and the alert it raises ($trap in the message stands
 * for the name).
 */
public class SnmpTrapConfig {

    private String trapOid;
    private Integer trapId;
    private String name;
    private String alertId;
    private String group;
    private SnmpTrapSeverity severity;
    private String message;
    /**
     * The bound limits this field to classes that implement SnmpTrapAction.
     */
    private Class<? extends SnmpTrapAction> action;

    public String getTrapOid() {
        return trapOid;
    }

    public Integer getTrapId() {
        return trapId;
    }

    public String getName() {
        return name;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getGroup() {
        return group;
    }

    public SnmpTrapSeverity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public Class<? extends SnmpTrapAction> getAction() {
        return action;
    }
}
