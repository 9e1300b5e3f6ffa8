/*
 * Collects configuration data for any LAN device that has no vendor-specific handling. It sets the
 * role, then reads the name, description, location and contact, and looks up a model number by
 * matching sysObjectID against prefix patterns loaded from SnmpServiceConfiguration. The patterns
 * are built once when the class loads and are shared by every instance. The interface list comes
 * from DeviceCollectionUtils for GENERIC_LAN_CONFIGURATION.
 */
package com.e2e.stingray.snmp.collections;

import com.e2e.stingray.core.data.model.configuration.SnmpServiceConfiguration;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.snmp.networkinterface.CommonNetworkInterfaceHandleType;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.SnmpFunctor;
import com.e2e.stingray.snmp.util.DeviceCollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class GenericConfigCollection extends AbstractCollection {

    /**
     * This field is filled when the class is first initialised, so configuration changes made
     * later are not seen, and a failure while loading stops the class from initialising.
     */
    private static Map<Pattern, String> modelNumbers = loadModelNumbers();

    public GenericConfigCollection(SnmpContext snmpContext, SnmpFunctor snmp) {
        super(snmpContext, snmp);
    }

    @Override
    protected void collectData() {
        device.setData(CoreDeviceData.ROLE, "LANDevice");

        if(hasSnmpError()) {
            return;
        }

        device.setData(CoreDeviceData.NAME, snmp.findVarAsString("sysName.0"));
        device.setData(CoreDeviceData.MODEL_NUMBER, Optional.ofNullable(parseModelNumber(snmp.findVarAsString("sysObjectID.0"))).orElse("Generic"));
        device.setData(CoreDeviceData.DESCRIPTION, snmp.findVarAsString("sysDescr.0"));

        device.setData(CoreDeviceData.DEVICE_LOCATION, snmp.findVarAsString("sysLocation.0"));
        device.setData(CoreDeviceData.DEVICE_CONTACT, snmp.findVarAsString("sysContact.0"));

        List<NetworkInterface> networkInterfaces = new ArrayList<>();
        networkInterfaces.addAll(DeviceCollectionUtils.handleNetworkInterface(CommonNetworkInterfaceHandleType.GENERIC_LAN_CONFIGURATION, device, snmpContext));
        device.setData(CoreDeviceData.NETWORK_INTERFACES, networkInterfaces);
        device.setData(CoreDeviceData.TOTAL_NETWORK_INTERFACES, networkInterfaces.size());
    }

    // entries have the form "<sysObjectID prefix>|<model number>"
    private static Map<Pattern, String> loadModelNumbers()  {
        SnmpServiceConfiguration configuration =
                ServiceLocator.getConfigurationService().retrieveConfiguration(SnmpServiceConfiguration.class);

        if(configuration.getModelNumbers() == null) {
            return Collections.emptyMap();
        }

        // Each prefix is quoted and must be followed by "." or the end of the string, so
        // "1.3.6.1.4.1.9" matches "1.3.6.1.4.1.9" and "1.3.6.1.4.1.9.1.5" but not
        // "1.3.6.1.4.1.99". An entry without "|" throws ArrayIndexOutOfBoundsException. Pattern
        // keys compare by identity, so a repeated prefix adds a separate entry instead of causing
        // a merge error.
        return configuration.getModelNumbers().stream().
                map(m -> m.split("\\|")).
                collect(Collectors.toMap(
                        m -> Pattern.compile("^" + Pattern.quote(m[0]) + "(?:\\..*|$)"),
                        m -> m[1]
                ));
    }

    /**
     * The map has no set order, so when several prefixes match, which model wins is not defined.
     * No match, or no sysObjectID, falls back to "Generic".
     */
    private String parseModelNumber(String sysObjectId) {
        // asMatchPredicate requires the whole sysObjectID to match the pattern, not just a part of
        // it.
        return modelNumbers.entrySet().stream().
                filter(e -> sysObjectId != null && e.getKey().asMatchPredicate().test(sysObjectId)).
                map(Map.Entry::getValue).
                findFirst().
                orElse(null);
    }

}
