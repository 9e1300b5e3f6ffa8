/*
 * Records the state of a change on one device: a status, a percentage, a message and an error
 * code.
 */
package com.e2e.stingray.core.data.model.changemanagement;

/**
 * The progress and outcome of a change on one device.
 */
public class ChangeResultDetail {

    public enum Status {
        RUNNING, UPDATED, FAILED
    }

    /**
     * Every field is null until set, so a fresh result has no status.
     */
    private Status status;
    /**
     * Only a setter exists here.
     */
    private Integer percentComplete;
    private String message;
    private ChangeManagementError error;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setPercentComplete(Integer percentComplete) {
        this.percentComplete = percentComplete;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ChangeManagementError getError() {
        return error;
    }

    public void setError(ChangeManagementError error) {
        this.error = error;
    }
}
