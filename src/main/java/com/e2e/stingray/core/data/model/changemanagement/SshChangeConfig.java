package com.e2e.stingray.core.data.model.changemanagement;

import com.e2e.stingray.core.data.model.device.Device;

/**
 * A named change applied to devices over SSH by its command runner.
 */
public class SshChangeConfig {

    private CommandRunner commandRunner;

    public CommandRunner getCommandRunner() {
        return commandRunner;
    }

    /**
     * Applies a change to a device over SSH.
     */
    public interface CommandRunner {
        void run(SshChangeRequest request, SshChangeConfig config, ConfigChange change, Device device) throws Exception;
    }
}
