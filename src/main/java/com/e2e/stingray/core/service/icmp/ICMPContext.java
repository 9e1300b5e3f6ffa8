/*
 * Holds one host's ping outcome. ICMPExecutor.ping fills it in through the protected fields from
 * the same package, and only the getters are public; the inherited map stays free for values added
 * by later stages.
 */
package com.e2e.stingray.core.service.icmp;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * One host's ICMP result; the map holds the values that later stages attach to the host.
 */
public class ICMPContext extends HashMap<String, Object> {

    private static final long serialVersionUID = 2465034812237816462L;

    protected final InetAddress host;
    /**
     * Set when resolving the host or a ping attempt threw; cleared when a later attempt gets an
     * answer, so a reachable host never carries an exception.
     */
    protected Exception exception;
    protected boolean reachableByIcmp;
    /** Round trip of the answered ping in milliseconds, null when the host did not answer. */
    protected Long icmpResponseTime;
    /** The timeout, in milliseconds, of the ping that was answered or the last one tried. */
    protected long icmpTimeout;

    /**
     * The host is fixed at construction; for a name that did not resolve it is the wildcard
     * address.
     */
    public ICMPContext(InetAddress host) {
        this.host = host;
    }

    public InetAddress getHost() {
        return host;
    }

    public String getHostAddress() {
        return host.getHostAddress();
    }

    public Exception getException() {
        return exception;
    }

    public boolean isReachableByIcmp() {
        return reachableByIcmp;
    }

    public Long getIcmpResponseTime() {
        return icmpResponseTime;
    }

    public long getIcmpTimeout() {
        return icmpTimeout;
    }
}
