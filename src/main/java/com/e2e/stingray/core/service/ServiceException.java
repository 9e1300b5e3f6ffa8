/*
 * Unchecked exception for service failures, so callers need not declare it; it carries a message
 * and, optionally, the cause.
 */
package com.e2e.stingray.core.service;

/**
 * A failure of a platform service.
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = -3920417628475136390L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
