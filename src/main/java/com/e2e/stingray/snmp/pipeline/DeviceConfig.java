package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.core.data.model.snmp.SnmpCollection;
import com.e2e.stingray.core.data.mongo.MongoId;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device profile run in two phases per host: SNMP operations, then the post-operation state. The
 * phase is kept per id in the context, not here, so one instance can serve many hosts at once.
 */
public class DeviceConfig extends GenericDiscoveryState implements SnmpCollection {

	private static final Logger logger = LoggerFactory.getLogger(DeviceConfig.class);

	@MongoId
	private final String id;

	private String group; // Friendly name for the device profile
	private Integer order;

	private SnmpOperationList snmpOperations;

	private DiscoveryState postSnmpOperation; // script run that gets the
												// results of the SNMP ops

	/**
	 * This is true if this is the last state you want the SNMP collector to
	 * advance to. If false, we won't try advancing into this state.
	 */
	@JsonIgnore
	private boolean isFinal;

	private String productId; // the product ID to assign if the conditionals
								// are met for this state

	private boolean skip;

	@JsonCreator
	public DeviceConfig(@JsonProperty("_id") String id) {
		this.id = id;
		// New configs are final by default and are not skipped, so their condition gets evaluated.
		this.isFinal = true;
		this.skip = false;
	}

	public String getId() {
		return id;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	@Override
	public boolean isCondition(SnmpContext context) {
		// A skipped config never matches, and because of the short-circuit its condition script is
		// not even evaluated.
		return !isSkip() && super.isCondition(context);
	}

	public DiscoveryState getPostSnmpOperation() {
		return postSnmpOperation;
	}

	public SnmpOperationList getSnmpOperations() {
		return snmpOperations;
	}

	public void setPostSnmpOperation(DiscoveryState postSnmpOperation) {
		this.postSnmpOperation = postSnmpOperation;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("id", id).toString();
	}

	@Override
	public boolean isFinal() {
		return isFinal;
	}

	@JsonSetter
	public void setFinal(boolean aFinal) {
		isFinal = aFinal;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	@Override
	public void onEntry(SnmpContext context) {

		// A host seen for the first time has no phase yet and starts at SNMP_OPERATIONS.
		switch (context.getDeviceConfigState(id)) {

		case SNMP_OPERATIONS:
			logger.debug("Executing device configuration: {} for host: {}", id, context.getHost());
			snmpOperations.onEntry(context);
			break;

		case POST_SNMP_OPERATIONS:
			// NOTE: If this ends up passing to this state, it will be used as a
			// normal jump state to skip SNMP collection
			postSnmpOperation.onEntry(context);
			break;

		default:
			break;

		}

	}

	@Override
	public void onExit(SnmpContext context) {

		switch (context.getDeviceConfigState(id)) {

		case SNMP_OPERATIONS:
			logger.debug("onExit(host={}) - Entering POST_SNMP_OPERATIONS state", context.getHost());
			snmpOperations.onExit(context);
			// The phase must be switched before re-entering, or onEntry would run the SNMP
			// operations a second time.
			context.setDeviceConfigState(id, SnmpContext.DeviceConfigState.POST_SNMP_OPERATIONS);
			onEntry(context);
			break;

		case POST_SNMP_OPERATIONS:
			logger.debug("onExit(host={}) - Completed DeviceConfig state, advancing to next state",
					context.getHost());
			// Only after the post phase exits does the pipeline move on to the next state.
			context.getPipeline().advanceToNextState(context);
			break;

		default:
			break;

		}

	}

	public void setSnmpOperations(SnmpOperationList snmpOperations) {
		this.snmpOperations = snmpOperations;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public boolean isSkip() {
		return skip;
	}

}
