/*
 * Holds a rule's alert on one object. The rule and objectId are fixed at construction, and every
 * other field is filled in later through setters, so id, severity and timestamp can be null until
 * then. Clearing is tracked by a three-state cleared flag and a cleared time. toString leaves out
 * the timestamps and the two external flags.
 */
package com.e2e.stingray.core.data.model.alert;

import com.e2e.stingray.core.data.model.data.Timestamp;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * An alert raised by a rule on an object (a device).
 */
public class Alert {

    /**
     * The id stays null until setId is called.
     */
    private String id;
    private final String rule;
    private final String objectId;
    private AlertSeverity severity;
    private Timestamp timestamp;
    private String message;
    /**
     * external and extCleared have setters but no getters here.
     */
    private boolean external;
    /**
     * A Boolean keeps "not known" (null) apart from false.
     */
    private Boolean cleared;
    private Timestamp clearedTime;
    private boolean extCleared;

    public Alert(String rule, String objectId) {
        this.rule = rule;
        this.objectId = objectId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRule() {
        return rule;
    }

    public String getObjectId() {
        return objectId;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(AlertSeverity severity) {
        this.severity = severity;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * Unboxing a null result in a condition throws NullPointerException.
     */
    public Boolean isCleared() {
        return cleared;
    }

    public void setCleared(Boolean cleared) {
        this.cleared = cleared;
    }

    public Timestamp getClearedTime() {
        return clearedTime;
    }

    public void setClearedTime(Timestamp clearedTime) {
        this.clearedTime = clearedTime;
    }

    public void setExtCleared(boolean extCleared) {
        this.extCleared = extCleared;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("id", id).append("rule", rule)
                .append("objectId", objectId).append("severity", severity).append("message", message)
                .append("cleared", cleared).toString();
    }
}
