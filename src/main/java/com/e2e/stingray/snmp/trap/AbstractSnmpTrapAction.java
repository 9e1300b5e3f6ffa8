/*
 * Base for trap actions that turn a received SnmpTrap and an optional SnmpTrapConfig into external
 * alerts. reportAlert derives severity, message and alert id, clears any active alert with that id
 * for the source, then adds a fresh one. Adds and clears both go to the AlertService from
 * ServiceLocator. When SnmpTrapConfiguration enables forwarding, each add or clear is also sent on
 * as a trap. With no config, fallbacks apply: WARNING severity, a raw dump of OID and variables as
 * the message, and a random id.
 */
package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.core.data.model.alert.Alert;
import com.e2e.stingray.core.data.model.alert.AlertSeverity;
import com.e2e.stingray.core.data.model.configuration.SnmpTrapConfiguration;
import com.e2e.stingray.core.data.model.data.Timestamp;
import com.e2e.stingray.core.data.model.snmp.SnmpTrapAction;
import com.e2e.stingray.core.data.model.snmp.SnmpTrapConfig;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.alert.AlertService;
import com.google.common.base.MoreObjects;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSnmpTrapAction implements SnmpTrapAction
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractSnmpTrapAction.class);

	/**
	 * Splits a template into runs that are either "$" plus word characters and dots, or text
	 * without "$". For example, "Trap $trap up" gives "Trap ", "$trap", " up". A "$" followed by
	 * neither kind of character matches no alternative, so find skips it and it is dropped from
	 * the output.
	 */
	private static final Pattern TOKEN = Pattern.compile("([$][\\w.]+|[^$]+)");

	protected void reportAlert(SnmpTrap snmpTrap, SnmpTrapConfig snmpTrapConfig)
	{
		String sourceId = snmpTrap.getSourceId();
		AlertSeverity severity = getTrapSeverity(snmpTrapConfig);
		String message = getTrapMessage(snmpTrap, snmpTrapConfig);
		String alertId = getAlertId(snmpTrap, snmpTrapConfig);

		// Clearing first means a repeated trap with the same id replaces the active alert instead
		// of stacking. The null severity makes the cleared record keep the old alert's severity.
		clearAlert(alertId, sourceId, null);
		addAlert(alertId, sourceId, severity, message);
	}

	protected void addAlert(String alertId, String sourceId, AlertSeverity severity, String message)
	{
		Alert alert = new Alert(alertId, sourceId);
		alert.setSeverity(severity);
		alert.setTimestamp(Timestamp.now());
		alert.setMessage(message);
		alert.setExternal(true);
		// record external alert
		getAlertService().addAlert(alert);
		// fwdSnmpTraps reads the configuration again on every add, so a setting change takes
		// effect on the next alert.
		if (fwdSnmpTraps()) SnmpTrapUtils.sendSnmpTrap(alert);
	}

	protected void clearAlert(String alertId, String sourceId, AlertSeverity severity)
	{
		Alert activeAlert = getAlertService().retrieveActiveAlert(alertId, sourceId);
		if (activeAlert != null)
		{
			// A severity passed in wins over the active alert's own. For example,
			// HandleSnmpTrapAlert passes NORMAL, so a cleared alert is stored as NORMAL instead of
			// its raised severity.
			clearAlert(activeAlert, MoreObjects.firstNonNull(severity, activeAlert.getSeverity()));
		}
	}

	private void clearAlert(Alert alert, AlertSeverity severity)
	{
		// A new Alert carries over only the rule, object id and id of the active alert, so
		// updateAlert targets the same record. Message and timestamp are not copied.
		Alert clearedAlert = new Alert(alert.getRule(), alert.getObjectId());
		clearedAlert.setId(alert.getId());
		clearedAlert.setSeverity(severity);
		clearedAlert.setCleared(true);
		clearedAlert.setClearedTime(Timestamp.now());
		clearedAlert.setExtCleared(true);
		// update external alert
		getAlertService().updateAlert(clearedAlert);
		if (fwdSnmpTraps()) SnmpTrapUtils.sendSnmpTrap(clearedAlert);
	}

	private AlertSeverity getTrapSeverity(SnmpTrapConfig snmpTrapConfig)
	{
		if (snmpTrapConfig == null)
			return AlertSeverity.WARNING;

		return AlertSeverity.from(snmpTrapConfig.getSeverity());
	}

	protected String getTrapMessage(SnmpTrap snmpTrap, SnmpTrapConfig snmpTrapConfig)
	{
		if (snmpTrapConfig == null)
		{
			return getTrapMessage(snmpTrap);
		}

		// With a config present, the message is its template after interpolation, where only
		// "$trap" is replaced.
		return interpolateString(snmpTrapConfig.getMessage(), snmpTrap);
	}

	private String getTrapMessage(SnmpTrap snmpTrap)
	{
		return "SnmpTrap {trapOid=" + snmpTrap.getTrapOid() + "; variables=" + snmpTrap.getVariables() + "}";
	}

	protected String getAlertId(SnmpTrap snmpTrap, SnmpTrapConfig snmpTrapConfig)
	{
		if (snmpTrapConfig == null)
		{
			// A random id never matches an earlier alert, so for unconfigured traps the clear in
			// reportAlert finds nothing and every trap creates a new alert.
			return "trap:" + UUID.randomUUID().toString();
		}

		// For example, group "net", no event alert id and trap OID 1.3.6.1.6.3.1.1.5.3 give
		// "trap:net:1.3.6.1.6.3.1.1.5.3".
		return "trap:" + snmpTrapConfig.getGroup() + ":" + getAlertId(snmpTrap);
	}

	private String getAlertId(SnmpTrap snmpTrap)
	{
		// Needs a trap event set on the trap, because every SnmpTrap constructor leaves it null.
		// The event's alert id, when present, takes precedence over the trap OID.
		String alertId = snmpTrap.getTrapEvent().getAlertId();
		return alertId != null ? alertId : snmpTrap.getTrapOid();
	}

	private String interpolateString(String s, SnmpTrap snmpTrap)
	{
		StringBuilder sb = new StringBuilder();
		Matcher m = TOKEN.matcher(s);

		while (m.find())
		{
			sb.append(interpolateToken(m.group(), snmpTrap));
		}

		return sb.toString();
	}

	private String interpolateToken(String s, SnmpTrap snmpTrap)
	{
		// Only "$trap" is substituted. Any other token, such as "$foo", or any literal run is
		// returned unchanged.
		switch (s)
		{
			case "$trap":
				String name = snmpTrap.getTrapEvent().getName();
				return (name != null) ? name : "<unknown trap>";

			default:
				return s;
		}
	}

	protected AlertService getAlertService()
	{
		return ServiceLocator.getAlertService();
	}

	protected boolean fwdSnmpTraps()
	{
		SnmpTrapConfiguration configuration = ServiceLocator.getConfigurationService().retrieveConfiguration(SnmpTrapConfiguration.class);

		// BooleanUtils.isTrue treats a null flag as false, so forwarding is off unless it is set
		// explicitly.
		return BooleanUtils.isTrue(configuration.isForwardExternalAlerts());
	}

}
