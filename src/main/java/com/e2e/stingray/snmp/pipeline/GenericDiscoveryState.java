/*
 * Base for discovery states that holds a Groovy condition string, a parent link and a next device
 * config. The condition defaults to "true", and isCondition evaluates it against the context while
 * a stopwatch times the evaluation.
 */
package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.common.util.StopWatchFactory;
import com.e2e.stingray.snmp.util.GroovyUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.perf4j.StopWatch;

public abstract class GenericDiscoveryState implements DiscoveryState {

	private static final String DEFAULT_ENTRY_CONDITION = "true";

	protected String cond;
	@JsonIgnore
	protected DiscoveryState parent;
	/**
	 * Excluded from JSON like parent, so both links must be set in code after the states are
	 * loaded.
	 */
	@JsonIgnore
	private DeviceConfig nextState;

	/**
	 * Starts with no parent, so setParent must run before any subclass that calls parent.onExit is
	 * entered.
	 */
	public GenericDiscoveryState() {
		this(null);
	}

	public GenericDiscoveryState(DiscoveryState deviceConfig) {
		parent = deviceConfig;
		cond = DEFAULT_ENTRY_CONDITION;
	}

	@Override
	public boolean isCondition(SnmpContext context) {
		StopWatch watch = StopWatchFactory.createStopWatch("evaluateGroovy-" + getCond(), 5000);
		boolean result = GroovyUtil.evaluateAsBoolean(context, cond, false);
		watch.stop();
		return result;
	}

	@Override
	public String getCond() {
		return cond;
	}

	public void setCond(String cond) {
		this.cond = cond;
	}

	@Override
	public DiscoveryState getParent() {
		return parent;
	}

	public void setParent(DiscoveryState parent) {
		this.parent = parent;
	}

	@Override
	public DeviceConfig getNextState() {
		return nextState;
	}

	public void setNextState(DeviceConfig nextConfig) {
		nextState = nextConfig;
	}

}
