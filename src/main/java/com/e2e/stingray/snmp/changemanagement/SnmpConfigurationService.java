/*
 * Contract for SNMP change operations: run a templated change request on one device, apply one
 * configuration change to a batch of devices, resolve an SNMP user and expose the runner.
 */
package com.e2e.stingray.snmp.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.ChangeTemplate;
import com.e2e.stingray.core.data.model.changemanagement.SnmpChangeRequest;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.snmp.SnmpConfigurationRequest;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.security.SnmpUser;

public interface SnmpConfigurationService {
    void changeConfig(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate, String runId, Device device, ChangeResultDetail changeResult);

    void changeConfig(SnmpConfigurationRequest request);

    /**
     * Returns the user matching the credential, version and port, or null when none matches.
     */
    SnmpUser getSnmpUser(String snmpCredential, SnmpVersion snmpVersion, Integer port);

    SnmpRunner getSnmpRunner();
}
