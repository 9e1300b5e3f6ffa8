/*
 * Maps each change data name to the shell commands of an SSH change, and creates a command runner.
 */
package com.e2e.stingray.core.data.model.changemanagement;

import com.e2e.stingray.core.service.changemanagement.SshCommandRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named change applied to devices over SSH: the shell commands of each change, by change data
 * name.
 */
public class SshChangeConfig {

    private Map<String, List<String>> commands = new HashMap<>();

    /**
     * @return the commands of the change data, none when the config does not name it
     */
    public List<String> getCommands(String changeData) {
        // An unknown name gives an immutable empty list, so callers must not add to the result.
        return commands.getOrDefault(changeData, Collections.emptyList());
    }

    public SshCommandRunner getCommandRunner() {
        // Each call creates a new runner.
        return new SshCommandRunner();
    }
}
