package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.common.util.ListUtils;
import com.e2e.stingray.core.data.model.configuration.SnmpTrapConfiguration;
import com.e2e.stingray.core.data.model.service.CoreServiceData;
import com.e2e.stingray.core.data.model.service.InstalledService;
import com.e2e.stingray.core.data.model.snmp.SnmpV3User;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.service.ServiceService;
import com.e2e.stingray.snmp.SnmpService;
import com.e2e.stingray.snmp.security.AuthProtocol;
import com.e2e.stingray.snmp.security.PrivProtocol;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

@ApplicationScoped
public class SnmpTrapServiceImpl implements SnmpTrapService {
    private static final Logger logger = LoggerFactory.getLogger(SnmpTrapServiceImpl.class);
    /**
     * Specific-trap codes for v1. createPDU appends the same numbers as ".70" and ".60" to the
     * enterprise OID for v2c and v3, so change both places together.
     */
    private static final int CLEAR_TRAP = 70;
    private static final int ALERT_TRAP = 60;

    /**
     * One engine shared by every instance and thread. The static block throws if it cannot be
     * created, so the class fails to load rather than running without an engine.
     */
    private static final Snmp snmp;

    @Inject
    private ConfigurationService configurationService;

    @Inject
    private ServiceService serviceService;

    static {
        try {
            snmp = SnmpService.getSnmpEngine();
        } catch (IOException e) {
            throw new RuntimeException("Unable to set SNMP engine for Snmp Trap Service");
        }
    }

    /**
     * Send the given SnmpTrap.
     */
    @Override
    public boolean sendTrap(SnmpTrap snmpTrap) throws Exception {
        if (snmp == null)
            return false;

        // No destinations counts as success, and the configuration is not read.
        if (ListUtils.isNullOrEmpty(snmpTrap.getTargets()))
            return true;

        // Read on every send, so configuration changes apply from the next trap.
        SnmpTrapConfiguration config = configurationService.retrieveConfiguration(SnmpTrapConfiguration.class);
        return sendTrap(config, snmpTrap);
    }

    @Override
    public boolean sendTrap(SnmpTrapConfiguration config, String message) throws Exception {
        SnmpTrap trap = buildTestTrap(config, message);
        return sendTrap(config, trap);
    }

    /**
     * Helper to send the trap given a configuration and a trap.
     */
    private boolean sendTrap(SnmpTrapConfiguration config, SnmpTrap snmpTrap) throws Exception {
        // A null version fails here with NullPointerException before any trap is built.
        switch (config.getSnmpVersion()) {
            case V1:
                return sendV1Trap(config, snmpTrap);
            case V2c:
                return sendV2Trap(config, snmpTrap);
            case V3:
                return sendV3Trap(config, snmpTrap);
            default:
                throw new IllegalArgumentException("Unknown SNMP version for trap configuration");
        }
    }

    /**
     * Sends a V1 trap.
     *
     * @param config configuration
     * @param snmpTrap trap data
     * @return true if all traps were sent successfully
     * @throws Exception thrown is exception is encountered while sending trap
     */
    private boolean sendV1Trap(SnmpTrapConfiguration config, SnmpTrap snmpTrap) throws Exception {
        InstalledService service = serviceService.getInstalledService();
        String ipAddress = service.getDataAsString(CoreServiceData.IP_ADDRESS);
        PDUv1 trap = new PDUv1();
        trap.setType(PDU.V1TRAP);
        trap.setEnterprise(new OID(config.getEnterpriseOid()));

        // A host that cannot be resolved does not stop the send. The trap goes out with agent
        // address 0.0.0.0.
        try {
            // Set to local sytem's address
            trap.setAgentAddress(new IpAddress(InetAddress.getByName(ipAddress)));
        } catch (Exception e) {
            // If the address cannot be retrieved or is not a valid address,
            // set to 0.0.0.0
            trap.setAgentAddress(new IpAddress());
            logger.info("Could not resolve system address '{}'. Sending as 0.0.0.0", ipAddress, e);
        }

        // Set general trap type
        trap.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);

        // Set enterprise specific traps for signaling clears, problems
        if (snmpTrap.isCleared()) {
            trap.setSpecificTrap(CLEAR_TRAP);
        } else {
            trap.setSpecificTrap(ALERT_TRAP);
        }

        // Build variable bindings for trap
        snmpTrap.getVariables().forEach(trap::add);

        return sendTrap(config, snmpTrap, trap, SnmpConstants.version1, null, this::createV1V2Target);
    }

    /**
     * Sends a V2 trap.
     *
     * @param config configuration
     * @param snmpTrap trap data
     * @return true if all traps were sent successfully
     * @throws Exception thrown is exception is encountered while sending trap
     */
    private boolean sendV2Trap(SnmpTrapConfiguration config, SnmpTrap snmpTrap) throws Exception {
        PDU trap = createPDU(config, snmpTrap, new PDU());
        return sendTrap(config, snmpTrap, trap, SnmpConstants.version2c, null, this::createV1V2Target);
    }

    /**
     * Sends a V3 trap. Synchronized, because each send replaces the shared engine's v3 model and
     * user store before it sends.
     *
     * @param config configuration
     * @param snmpTrap trap data
     * @return true if all traps were sent successfully
     * @throws Exception thrown is exception is encountered while sending trap
     */
    private synchronized boolean sendV3Trap(SnmpTrapConfiguration config, SnmpTrap snmpTrap) throws Exception {
        ScopedPDU trap = (ScopedPDU) createPDU(config, snmpTrap, new ScopedPDU());

        // Set up user for trap
        byte[] engineID = MPv3.createLocalEngineID();
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(engineID), 0);
        snmp.getMessageDispatcher().removeMessageProcessingModel(new MPv3());
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));

        SnmpV3User v3User = config.getUser();
        OctetString userName = new OctetString(v3User.getUserName());
        OID authOid = null;
        OctetString authPass = null;
        OID privOid = null;
        OctetString privPass = null;

        // A null auth type leaves the OID and passphrase null, which getSecurityLevel reads as no
        // authentication.
        if (v3User.getAuthType() != null) {
            authOid = AuthProtocol.get(v3User.getAuthType().name()).getOid();
            authPass =  new OctetString(v3User.getAuthPassword());
        }

        if (v3User.getPrivacyType() != null) {
            privOid = PrivProtocol.get(v3User.getPrivacyType()).getOid();
            privPass = new OctetString(v3User.getPrivacyPassword());
        }

        UsmUser usmUser = new UsmUser(userName, authOid, authPass, privOid, privPass);
        // getUSM returns the USM of the MPv3 model now registered. The user must therefore be
        // added after the swap above, or it lands in the replaced USM.
        snmp.getUSM().addUser(usmUser.getSecurityName(), usmUser);

        // Send V3 trap
        return sendTrap(config, snmpTrap, trap, SnmpConstants.version3, usmUser, this::createV3Target);
    }

    /**
     * Creates an initial PDU for SNMPv2c or SNMPv3.
     */
    private PDU createPDU(SnmpTrapConfiguration config, SnmpTrap snmpTrap, PDU pdu) {
        // Also applied to ScopedPDU, so v2c and v3 share one layout.
        pdu.setType(PDU.TRAP);

        // Add all traps, but fill in the sysUptime as 0.
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(0)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID,
                snmpTrap.isCleared() ? new OID(config.getEnterpriseOid() + ".70")
                        : new OID(config.getEnterpriseOid() + ".60")));

        snmpTrap.getVariables().forEach(pdu::add);
        return pdu;
    }

    /**
     * Builds the SNMP v1, v2 abstract target with provided bindings.
     *
     * @param community SNMP community
     * @param user unused
     * @return SNMP v1/v2 target
     */
    private AbstractTarget createV1V2Target(String community, UsmUser user) {
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString(community));
        return target;
    }

    /**
     * Builds the SNMP v3 abstract target with provided bindings.
     *
     * @param community unused
     * @param user user associated with target
     * @return SNMP v3 target
     */
    private AbstractTarget createV3Target(String community, UsmUser user) {
        UserTarget target = new UserTarget();
        target.setSecurityLevel(getSecurityLevel(user));
        target.setSecurityName(user.getSecurityName());
        target.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
        return target;
    }

    /**
     * Authentication is checked first, so a privacy passphrase without an authentication
     * passphrase still yields NOAUTH_NOPRIV.
     */
    public int getSecurityLevel(UsmUser user) {
        if (user.getAuthenticationPassphrase() == null) {
            return SecurityLevel.NOAUTH_NOPRIV;
        } else if (user.getPrivacyPassphrase() == null) {
            return SecurityLevel.AUTH_NOPRIV;
        } else {
            return SecurityLevel.AUTH_PRIV;
        }
    }

    /**
     * Sends a trap.
     *
     * @param config configuration for the snmp trap
     * @param snmpTrap the actual trap data to send
     * @param pdu the pdu that's sent
     * @param version version of the trap receiver
     * @param user V3 user data if needed
     * @param targetBuilder builder, chosen based on the version
     * @return Whether or not the event was successfully sent
     * @throws Exception Thrown when an exception is encountered while sending the trap
     */
    private boolean sendTrap(SnmpTrapConfiguration config, SnmpTrap snmpTrap, PDU pdu, int version, UsmUser user, TargetBuilder targetBuilder)
            throws Exception {
        // Each destination is removed from the trap's target list once sent, so the list must be
        // mutable. If a send throws, only the unsent destinations remain. The method returns true
        // whenever no exception is thrown.
        Iterator<String> iter = snmpTrap.getTargets().iterator();
        String destination;
        while (iter.hasNext()) {
            destination = iter.next();
            // A new target per destination, since each one carries its own address.
            AbstractTarget target = targetBuilder.build(config.getCommunity(), user);
            initializeTarget(config, version, destination, target);

            try {
                logger.debug("Sending trap " + pdu.toString() + " to target " + target.toString());
                snmp.send(pdu, target);
                iter.remove();
            } catch (Exception e) {
                throw new RuntimeException("Could not sent trap to target " + target.toString(), e);
            }
        }

        return true;
    }

    /**
     * Initialize the target.
     *
     * @param config configuration of snmp server
     * @param version version of snmp
     * @param destination destination address
     * @param target abstract target
     */
    private void initializeTarget(SnmpTrapConfiguration config, int version, String destination, AbstractTarget target) {
        Address targetAddress;
        try {
            // The destination may be a host name or an IP address. It is resolved here, and every
            // destination uses the configured port.
            targetAddress = new UdpAddress(InetAddress.getByName(destination), config.getPort());
        } catch (Exception e) {
            throw new RuntimeException("Could not get UDP address for destination " + destination, e);
        }

        target.setAddress(targetAddress);
        target.setVersion(version);
        target.setTimeout(config.getTimeout());
        target.setRetries(config.getRetryCount());
    }

    /**
     * Builds a test trap
     */
    private SnmpTrap buildTestTrap(SnmpTrapConfiguration config, String message) {
        // Copied because sendTrap removes targets as they are sent, which must not change the
        // configuration's own list.
        List<String> targets = new ArrayList<>(config.getIpAddresses());
        List<VariableBinding> variables = new ArrayList<>();

        OID oid = new OID(SnmpTrapOid.MESSAGE.getOid(config.getEnterpriseOid()));
        // A null message is sent as an empty string.
        if (message == null)
            message = "";

        variables.add(new VariableBinding(oid, new OctetString(message)));
        // Test traps are never cleared, so they always carry the alert code 60.
        return new SnmpTrap(targets, variables, false);
    }

    /**
     * Provides a way to create the AbstractTarget with a lambda.
     */
    interface TargetBuilder {
        AbstractTarget build(String community, UsmUser user);
    }
}
