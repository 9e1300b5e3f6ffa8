/*
 * Turns each received trap into an action. The trap's source address is swapped for the id of the
 * matching SNMP device, and its OID picks the first matching entry of the trap configuration,
 * which supplies the trap event and an optional action class. Without a match, or with an entry
 * that has no action, HandleSnmpTrapAlert runs.
 */
package com.e2e.stingray.core.service.snmp;

import com.e2e.stingray.core.data.model.configuration.SnmpTrapConfiguration;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.snmp.SnmpTrapAction;
import com.e2e.stingray.core.data.model.snmp.SnmpTrapConfig;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.snmp.service.SnmpDeviceService;
import com.e2e.stingray.snmp.trap.HandleSnmpTrapAlert;
import com.e2e.stingray.snmp.trap.SnmpTrap;
import com.e2e.stingray.snmp.trap.SnmpTrapEvent;
import com.e2e.stingray.snmp.trap.SnmpTrapHandler;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles received traps: the source address is resolved to the device, and the action of the
 * trap's configuration runs; a trap that no configuration names raises an alert.
 */
@ApplicationScoped
public class SnmpTrapAlertHandler implements SnmpTrapHandler {

    private static final Logger logger = LoggerFactory.getLogger(SnmpTrapAlertHandler.class);

    @Inject
    private SnmpDeviceService snmpDeviceService;
    @Inject
    private ConfigurationService configurationService;

    @Override
    public void handle(SnmpTrap snmpTrap) {
        // A source address with no known device keeps the address as its source id.
        Device device = snmpDeviceService.getDeviceByIp(snmpTrap.getSourceId());
        if (device != null) {
            snmpTrap.setSourceId(device.getId());
        }
        // The configuration is read on every trap, and the first entry with an equal OID wins; the
        // trap OID must not be null.
        SnmpTrapConfig config = configurationService.retrieveConfiguration(SnmpTrapConfiguration.class).getTraps()
                .stream().filter(c -> snmpTrap.getTrapOid().equals(c.getTrapOid())).findFirst().orElse(null);
        try {
            SnmpTrapAction action = new HandleSnmpTrapAlert();
            if (config != null) {
                snmpTrap.setTrapEvent(new SnmpTrapEvent(config.getTrapId(), config.getName(), config.getAlertId()));
                if (config.getAction() != null) {
                    // The action class is created through its no-argument constructor on each
                    // trap. If that fails, the error is logged and no action runs, not even the
                    // default one.
                    action = config.getAction().getDeclaredConstructor().newInstance();
                }
            }
            // config is null here when no entry matched, so every action must accept a null
            // configuration.
            action.execute(snmpTrap, config);
        } catch (ReflectiveOperationException e) {
            logger.error("Cannot run the action of trap {}", snmpTrap.getTrapOid(), e);
        }
    }
}
