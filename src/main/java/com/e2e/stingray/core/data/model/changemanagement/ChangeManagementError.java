/*
 * Enumerates the failure kinds of a change. Each one becomes the message and the error code of
 * ChangeManagementServiceException.
 */
package com.e2e.stingray.core.data.model.changemanagement;

/**
 * Why a change failed.
 */
public enum ChangeManagementError {
    INVALID_REQUEST_PARAMS,
    DEVICE_NOT_FOUND,
    DEVICE_NOT_SUPPORTED,
    DEVICE_NOT_READY,
    UNKNOWN_HOST,
    INVALID_IP_ADDRESS,
    SNMP_USER_NOT_FOUND,
    SNMP_SET_ERROR,
    VALUE_NOT_CHANGED,
    INIT_DEVICE_ERROR,
    CONFIG_PUSH_ERROR,
    REPROGRAM_ERROR,
    REPROGRAM_STALLED,
    RETRIEVE_VERSION_ERROR,
    RESTART_ERROR,
    RUN_ERROR
}
