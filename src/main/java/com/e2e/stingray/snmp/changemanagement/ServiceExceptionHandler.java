/*
 * Turns any exception into a ChangeManagementServiceException: one that already is one passes
 * through unchanged, and anything else becomes a new one with the given error and the message
 * "System error", without the original as cause.
 */
package com.e2e.stingray.snmp.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;

public class ServiceExceptionHandler {
    public static ChangeManagementServiceException getWrappedException(Exception e, ChangeManagementError error) {
        if (e instanceof ChangeManagementServiceException) {
            return (ChangeManagementServiceException) e;
        } else {
            return new ChangeManagementServiceException(error, "System error");
        }
    }
}
