/*
 * Runs one SNMP change request by delegating to the configuration service, then marks the result
 * UPDATED; non-service exceptions are wrapped as RUN_ERROR.
 */
package com.e2e.stingray.snmp.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.RunChangeRequest;

import javax.inject.Inject;

public class RunSnmpChangeRequest extends RunChangeRequest {
    @Inject
    private SnmpConfigurationService snmpConfigurationService;

    public void processRequest() {
        snmpConfigurationService.changeConfig(changeRequest, changeTemplate, runId, device, changeResult);
        // Reached only when changeConfig returns without throwing.
        changeResult.setStatus(ChangeResultDetail.Status.UPDATED);
    }

    @Override
    protected ChangeManagementServiceException getWrappedException(Exception e) {
        return ServiceExceptionHandler.getWrappedException(e, ChangeManagementError.RUN_ERROR);
    }
}
