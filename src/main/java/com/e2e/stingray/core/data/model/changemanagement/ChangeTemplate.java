/*
 * Holds what a change applies: a change config name and its list of changes, or a firmware
 * transfer timeout.
 */
package com.e2e.stingray.core.data.model.changemanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * What a change request applies: the named change config and its changes, or for firmware the
 * transfer time allowed (seconds, null for the configured one).
 */
public class ChangeTemplate {

    private String changeConfig;
    /**
     * The list starts empty, not null, and the getter returns it live.
     */
    private List<ConfigChange> configChanges = new ArrayList<>();
    /**
     * A null value means the timeout from ChangeManagementConfiguration applies.
     */
    private Integer fileTransferTimeout;

    public String getChangeConfig() {
        return changeConfig;
    }

    public List<ConfigChange> getConfigChanges() {
        return configChanges;
    }

    public Integer getFileTransferTimeout() {
        return fileTransferTimeout;
    }
}
