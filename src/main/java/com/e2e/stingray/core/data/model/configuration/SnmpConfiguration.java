/*
 * SNMP client settings: port, retries, timeout, request spacing, thread count, the enabled
 * protocol versions and the v3 users. The defaults are 161, 1, 7000, 400 and 1000, 10 threads, v1
 * and v2c on, and v3 off.
 */
package com.e2e.stingray.core.data.model.configuration;

import com.e2e.stingray.core.data.model.snmp.SnmpV3User;

import java.util.ArrayList;
import java.util.List;

/**
 * SNMP client settings; the initialisers are the defaults.
 */
public class SnmpConfiguration {

    /**
     * 161 is the standard SNMP agent port.
     */
    private Integer port = 161;
    private int retryCount = 1;
    private Integer timeout = 7000;
    private int requestInterval = 400;
    /**
     * This spacing applies to repeated requests to one host, and is larger than the general
     * requestInterval.
     */
    private int sameHostRequestInterval = 1000;
    private int numThreads = 10;
    /**
     * This has no default, so null means not configured, and the Boolean getter may return null.
     */
    private Boolean clearSnmpCache;
    private boolean snmpV1 = true;
    private boolean snmpV2c = true;
    private boolean snmpV3;
    /**
     * The list starts empty, not null, and getUsers returns it live.
     */
    private List<SnmpV3User> users = new ArrayList<>();

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public int getRequestInterval() {
        return requestInterval;
    }

    public int getSameHostRequestInterval() {
        return sameHostRequestInterval;
    }

    public int getNumThreads() {
        return numThreads;
    }

    public Boolean getClearSnmpCache() {
        return clearSnmpCache;
    }

    public boolean isSnmpV1() {
        return snmpV1;
    }

    public boolean isSnmpV2c() {
        return snmpV2c;
    }

    public boolean isSnmpV3() {
        return snmpV3;
    }

    /**
     * @return the configured SNMP v3 users
     */
    public List<SnmpV3User> getUsers() {
        return users;
    }
}
