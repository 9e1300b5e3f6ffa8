/*
 * A ServiceException that carries a ChangeManagementError code, with a message built from the
 * error name and any arguments.
 */
package com.e2e.stingray.core.data.model.changemanagement;

import com.e2e.stingray.core.service.ServiceException;

import java.util.Arrays;

/**
 * A failed change, with its error and the details that go with it.
 */
public class ChangeManagementServiceException extends ServiceException {

    private static final long serialVersionUID = 2279475040906218154L;

    private final ChangeManagementError error;

    public ChangeManagementServiceException(ChangeManagementError error, Object... args) {
        // DEVICE_NOT_FOUND with the argument "d1" gives "DEVICE_NOT_FOUND [d1]". With no arguments
        // the message is only "DEVICE_NOT_FOUND".
        super(args.length == 0 ? error.name() : error.name() + " " + Arrays.toString(args));
        this.error = error;
    }

    public ChangeManagementServiceException(Throwable cause, ChangeManagementError error) {
        // With a cause, the message is only the error name, and the details stay in the cause.
        super(error.name(), cause);
        this.error = error;
    }

    public ChangeManagementError getError() {
        return error;
    }
}
