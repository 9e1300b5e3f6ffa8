/*
 * Collects the per-operation outcomes of one request to one host in two maps keyed by
 * SnmpOperation. Both maps are created lazily on the first add, so every getter checks for null
 * and falls back to null, an empty set or 0. Adding the same operation twice keeps only the later
 * event, and nothing moves an operation between maps, so it can sit in both.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.snmp.operation.SnmpOperation;

import java.net.InetAddress;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SnmpResponse {
    private final InetAddress host;
    private Map<SnmpOperation, EventObject> successEvents;
    private Map<SnmpOperation, EventObject> failureEvents;

    public SnmpResponse(InetAddress host) {
        this.host = host;
    }

    public void addSuccess(SnmpOperation operation, EventObject event) {
        if (successEvents == null) {
            successEvents = new HashMap<>();
        }
        successEvents.put(operation, event);
    }

    public void addFailure(SnmpOperation operation, EventObject event) {
        if (failureEvents == null) {
            failureEvents = new HashMap<>();
        }
        failureEvents.put(operation, event);
    }

    public EventObject getSuccessEvent(SnmpOperation operation) {
        return successEvents != null ? successEvents.get(operation) : null;
    }
    
    public EventObject getFailedEvent(SnmpOperation operation) {
        return failureEvents != null ? failureEvents.get(operation) : null;
    }
    
    public Set<SnmpOperation> getSuccessfulOperations() {
        // Returns the map's live keySet, so later adds show through it.
        return successEvents != null ? successEvents.keySet() : Collections.emptySet();
    }
    
    public Set<SnmpOperation> getFailedOperations() {
        return failureEvents != null ? failureEvents.keySet() : Collections.emptySet();
    }

    public int getNumFailures() {
        return failureEvents != null ? failureEvents.size() : 0;
    }
}
