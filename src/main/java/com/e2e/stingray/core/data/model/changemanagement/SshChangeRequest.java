/*
 * Holds the SSH login of one device. The device id is fixed at construction. The user, password,
 * port and timeout are boxed and stay null until set, so callers can tell an unset value from a
 * given one.
 */
package com.e2e.stingray.core.data.model.changemanagement;

/**
 * The login used to apply an SSH change to one device.
 */
public class SshChangeRequest {

    private final String deviceId;
    private String sshUser;
    private String password;
    private Integer port;
    private Long timeout;

    public SshChangeRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSshUser() {
        return sshUser;
    }

    public void setSshUser(String sshUser) {
        this.sshUser = sshUser;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }
}
