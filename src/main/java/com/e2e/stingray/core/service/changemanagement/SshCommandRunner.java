/*
 * Applies an SSH change to one device. It opens a password session to the device's IP_ADDRESS and
 * gets the command list from the change config, built from the change data. Each command runs on
 * its own exec channel, and the next one starts only after that channel closes. Request values
 * override the default port 22 and the 30-second timeout, and the timeout limits the login, each
 * channel connect and each command's run. The session is disconnected at the end whether the
 * commands succeed or fail.
 */
package com.e2e.stingray.core.service.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import com.e2e.stingray.core.data.model.changemanagement.SshChangeConfig;
import com.e2e.stingray.core.data.model.changemanagement.SshChangeRequest;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the commands of an SSH change on a device, one after another, over one SSH session.
 */
public class SshCommandRunner {

    private static final Logger logger = LoggerFactory.getLogger(SshCommandRunner.class);
    private static final int SSH_PORT = 22;
    private static final long TIMEOUT = 30000;

    /**
     * @throws JSchException when the login fails or a command does not exit with 0
     */
    public void run(SshChangeRequest request, SshChangeConfig config, ConfigChange change, Device device)
            throws JSchException, InterruptedException {
        String host = device.getDataAsString(CoreDeviceData.IP_ADDRESS);
        // A null request timeout falls back to TIMEOUT, 30000 ms; intValue() is needed because
        // JSch takes an int.
        int timeout = ObjectUtils.firstNonNull(request.getTimeout(), TIMEOUT).intValue();
        Session session = new JSch().getSession(request.getSshUser(), host,
                ObjectUtils.firstNonNull(request.getPort(), SSH_PORT));
        session.setPassword(request.getPassword());
        // Devices are reached by address, with no known host keys to check them against.
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(timeout);
        try {
            for (String command : config.getCommands(change.getData())) {
                ChannelExec channel = (ChannelExec) session.openChannel("exec");
                channel.setCommand(command);
                channel.connect(timeout);
                long deadline = System.currentTimeMillis() + timeout;
                // Polled every 100 ms; the deadline starts after the channel connects, so each
                // command gets up to timeout ms of run time of its own.
                while (!channel.isClosed()) {
                    if (System.currentTimeMillis() > deadline) {
                        throw new JSchException("'" + command + "' did not end in " + timeout + " ms");
                    }
                    Thread.sleep(100);
                }
                channel.disconnect();
                // The exit status is read after the channel has closed; a non-zero status ends the
                // loop, so later commands do not run.
                if (channel.getExitStatus() != 0) {
                    throw new JSchException("'" + command + "' exited with " + channel.getExitStatus());
                }
            }
            logger.info("SSH change {} applied to {}", change.getData(), host);
        } finally {
            session.disconnect();
        }
    }
}
