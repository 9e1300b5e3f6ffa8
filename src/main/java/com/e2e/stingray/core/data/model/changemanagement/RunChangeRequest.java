/*
 * Runs a change on one device in a fixed sequence. run first stores its arguments in the protected
 * fields that processRequest reads, then calls processRequest. Any Exception it throws is turned
 * by the subclass's getWrappedException into a ChangeManagementServiceException, whose error and
 * message are written to the result as FAILED.
 */
package com.e2e.stingray.core.data.model.changemanagement;

import com.e2e.stingray.core.data.model.device.Device;

/**
 * Runs a change request on one device and records its failure on the result.
 */
public abstract class RunChangeRequest {

    protected SnmpChangeRequest changeRequest;
    protected ChangeTemplate changeTemplate;
    protected String runId;
    protected Device device;
    protected ChangeResultDetail changeResult;

    public void run(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate, String runId, Device device,
            ChangeResultDetail changeResult) {
        // These fields hold the arguments of the latest run call only.
        this.changeRequest = changeRequest;
        this.changeTemplate = changeTemplate;
        this.runId = runId;
        this.device = device;
        this.changeResult = changeResult;
        // Only failures are recorded here, so processRequest must set any success status itself.
        // Errors, which are not Exceptions, pass through uncaught.
        try {
            processRequest();
        } catch (Exception e) {
            // The wrapper must not be null, or getError throws while the failure is being
            // recorded.
            ChangeManagementServiceException failure = getWrappedException(e);
            changeResult.setStatus(ChangeResultDetail.Status.FAILED);
            changeResult.setError(failure.getError());
            changeResult.setMessage(failure.getMessage());
        }
    }

    public abstract void processRequest();

    protected abstract ChangeManagementServiceException getWrappedException(Exception e);
}
