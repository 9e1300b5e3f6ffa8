package com.e2e.stingray.snmp.pipeline;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Convenience state that stores its script in the context and hands control straight back to its
 * parent.
 */
public class AddScriptSourceToContext extends GenericDiscoveryState {

	private String scriptSource;

	public String getScript() {
		return scriptSource;
	}

	public void setScript(String script) {
		this.scriptSource = script;
	}

	@Override
	public void onEntry(SnmpContext context) {
		// Stores the script under "script.source" and exits at once, so the parent decides what
		// runs next; parent must be set before entry.
		context.put("script.source", scriptSource);
		onExit(context);
	}

	// Note: this is a convenience object to add script code to the current
	// state context, so it does not have
	// any of it's own exit conditions.

	@Override
	public void onExit(SnmpContext context) {
		parent.onExit(context);
	}

	@Override
	@JsonIgnore
	public boolean isFinal() {
		return false;
	}

}
