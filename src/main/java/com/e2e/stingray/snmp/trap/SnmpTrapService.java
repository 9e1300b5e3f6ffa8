package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.core.data.model.configuration.SnmpTrapConfiguration;

/**
 * Service for sending SNMP traps.
 */
public interface SnmpTrapService {
    /**
     * Send an SNMP trap
     */
    boolean sendTrap(SnmpTrap snmpTrap) throws Exception;

    /**
     * Sends test trap to the specified addresses. System does not need to be
     * configured to send SNMP traps.
     */
    boolean sendTrap(SnmpTrapConfiguration snmpTrapConfiguration, String message) throws Exception;
}
