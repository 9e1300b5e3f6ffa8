/*
 * Defines a pipeline step with entry and exit hooks, an entry condition, a final flag, and links
 * to parent and next states.
 */
package com.e2e.stingray.snmp.pipeline;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson stores the concrete class name under "_class" so stored states come back as their
 * implementing types.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_class")
public interface DiscoveryState {

	public void onEntry(SnmpContext context);

	public void onExit(SnmpContext context);

	public boolean isFinal();

	public DiscoveryState getNextState();

	public boolean isCondition(SnmpContext context);

	public String getCond();

	public DiscoveryState getParent();

}
