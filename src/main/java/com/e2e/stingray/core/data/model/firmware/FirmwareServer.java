/*
 * Connection settings for a file server, with a helper that joins the configured path and a file
 * name.
 */
package com.e2e.stingray.core.data.model.firmware;

/**
 * A file server devices load firmware from and write backups to.
 */
public class FirmwareServer {

    public enum Protocol {
        TFTP, FTP, SFTP, SCP
    }

    private Protocol protocol;
    private String ipAddress;
    private int port;
    private String user;
    private String password;
    private String path;

    public Protocol getProtocol() {
        return protocol;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return the file's path on the server
     */
    public String getFilePath(String file) {
        // Example: path "images" with file "a.bin" gives "images/a.bin"; a null path returns the
        // file name unchanged.
        return path == null ? file : path + "/" + file;
    }
}
