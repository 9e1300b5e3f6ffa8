/*
 * Receives SNMP v1, v2c and v3 traps on the configured port over UDP and TCP and passes each one
 * to a SnmpTrapHandler. start builds the SNMP4J stack, stores the handler and community string,
 * and registers the v3 trap user. For every incoming PDU, processPdu checks credentials, reduces
 * the PDU to a trap OID, a source address and its remaining bindings, and calls handleTrap. The
 * community is assigned after the transports start listening, so a v1 or v2c trap arriving before
 * that is compared against null. stop closes the session.
 */
package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.core.data.model.configuration.SnmpTrapConfiguration;
import com.e2e.stingray.core.data.model.snmp.SnmpV3User;
import com.e2e.stingray.core.service.ServiceException;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.snmp.security.AuthProtocol;
import com.e2e.stingray.snmp.security.PrivProtocol;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.AuthenticationFailureEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

@ApplicationScoped
public class SnmpTrapListener
{
	private static final Logger logger = LoggerFactory.getLogger(SnmpTrapListener.class);

	@Inject
	private ConfigurationService configurationService;

	/**
	 * Set by start; handleTrap dereferences it for every trap.
	 */
	private SnmpTrapHandler snmpTrapHandler;
	private Snmp snmp;
	private String community;

	public void start(SnmpTrapHandler snmpTrapHandler)
	{
		try
		{
			this.snmpTrapHandler = snmpTrapHandler;
			SnmpTrapConfiguration trapConfiguration = configurationService.retrieveConfiguration(SnmpTrapConfiguration.class);

			// A new local engine ID is created on every start, with engine boots set to 0.
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
			// Engine discovery lets v3 senders learn this engine's ID before sending authenticated
			// traps.
			usm.setEngineDiscoveryEnabled(true);

			MessageDispatcherImpl messageDispatcher = new MessageDispatcherImpl();
			messageDispatcher.addMessageProcessingModel(new MPv1());
			messageDispatcher.addMessageProcessingModel(new MPv2c());
			messageDispatcher.addMessageProcessingModel(new MPv3(usm));
			// Authentication failures reported by the dispatcher are only logged and never reach
			// the handler.
			messageDispatcher.addAuthenticationFailureListener(this::authenticationFailure);

			// Adds the default auth and privacy protocols to the singleton instance already passed
			// to the USM, so the USM sees them too.
			SecurityProtocols.getInstance().addDefaultProtocols();

			snmp = new Snmp(messageDispatcher);
			// processPdu is called for every PDU this session receives, not only for traps.
			snmp.addCommandResponder(this::processPdu);

			// udp and tcp
			Integer port = trapConfiguration.getTrapPort();
			addTransportMapping(snmp, new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + port)), "UDP", port);
			addTransportMapping(snmp, new DefaultTcpTransportMapping(new TcpAddress("0.0.0.0/" + port)), "TCP", port);

			// snmpv2 & snmpv1 community string
			this.community = trapConfiguration.getTrapCommunity();

			// snmpv3
			addSnmpV3User(trapConfiguration.getTrapUser());
		}
		catch (Exception e)
		{
			throw new ServiceException("Could not start Snmp Trap Listener", e);
		}
	}

	private void addTransportMapping(Snmp snmp, TransportMapping transportMapping, String type, int port)
	{
		// A port that is already taken is only logged, so start can succeed while listening on UDP
		// only, TCP only, or neither.
		try
		{
			snmp.addTransportMapping(transportMapping);
			transportMapping.listen();
			logger.info("Snmp Trap Listener now listening on " + type + " " + transportMapping.getListenAddress());
		}
		catch (IOException e)
		{
			logger.error(type + " port " + port + " is already in use, cannot listen for " + type + " traps on " + transportMapping.getListenAddress(), e);
		}
	}

	private void authenticationFailure(AuthenticationFailureEvent event)
	{
		try
		{
			// Reading the raw message stream is the only step here that can throw an IOException,
			// which is logged below.
			logger.info("SNMP authentication failure for incoming trap." + "ErrorCode:" + event.getError() + "; Message:" + SnmpConstants.mpErrorMessage(event.getError())
					+ "; SenderAddress:" + event.getAddress() + "; ListenAddress:" + event.getTransport().getListenAddress() + "; Messages:"
					+ IOUtils.readLines(event.getMessage()));
		}
		catch (IOException e)
		{
			logger.error("Couldn't read from stream ", e);
		}
	}

	private void addSnmpV3User(SnmpV3User user)
	{
		// With no trap user configured, the USM has no users, so v3 traps cannot authenticate.
		if (user == null) return;

		// The user name serves as both key and security name. Auth and privacy protocols are
		// looked up by name and their OIDs handed to UsmUser.
		snmp.getUSM().addUser(new OctetString(user.getUserName()),
				new UsmUser(
						new OctetString(user.getUserName()),
						AuthProtocol.get(user.getAuthType().name()).getOid(),
						new OctetString(user.getAuthPassword()),
						PrivProtocol.get(user.getPrivacyType()).getOid(),
						new OctetString(user.getPrivacyPassword())));
	}

	private void processPdu(CommandResponderEvent event)
	{
		// The check runs before anything else; a rejected PDU is logged at info level and dropped
		// without reaching the handler.
		if (!isValidCredentials(event))
		{
			logger.info("SNMP authentication failure for incoming trap");
			return;
		}

		PDU command = event.getPDU();

		if (command != null)
		{
			if (command instanceof PDUv1)
			{
				processv1Trap((PDUv1) command);
			}
			else
			{
				// The cast relies on the peer being a UDP or TCP address, which are the only
				// transports added in start.
				TransportIpAddress ip = (TransportIpAddress) event.getPeerAddress();
				processv2Trap(command, ip.getInetAddress());
			}
		}
	}

	private boolean isValidCredentials(CommandResponderEvent event)
	{
		switch (event.getSecurityModel())
		{
			case SecurityModel.SECURITY_MODEL_SNMPv1:
			case SecurityModel.SECURITY_MODEL_SNMPv2c:
				// v1 and v2c
				return new String(event.getSecurityName(), StandardCharsets.UTF_8).equals(community);
			case SecurityModel.SECURITY_MODEL_USM:
				// v3
				return event.getSecurityLevel() == SecurityLevel.AUTH_PRIV;
			default:
				// Any other security model is rejected.
				return false;
		}
	}

	private List<VariableBinding> getVariableBindings(PDU pdu)
	{
		// Copies the bindings so later handling works on its own list instead of the PDU's.
		return new ArrayList<>(pdu.getVariableBindings());
	}

	private void processv1Trap(PDUv1 trapPDU)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Received version 1 trap from " + trapPDU.getAgentAddress() + " Enterprise OID [" + trapPDU.getEnterprise() + "] Generic Trap ID [" + trapPDU
					.getGenericTrap() + "] Specific Trap ID [" + trapPDU.getSpecificTrap() + "]");
		}

		try
		{
			String trapOid;

			// generic traps map to the standard snmpTraps OIDs, enterprise specific ones to enterprise + specific trap id
			if (trapPDU.getGenericTrap() != PDUv1.ENTERPRISE_SPECIFIC)
			{
				// Generic trap numbers map to consecutive snmpTraps arcs. For example, generic 2
				// gives "1.3.6.1.6.3.1.1.5.3".
				trapOid = "1.3.6.1.6.3.1.1.5." + (trapPDU.getGenericTrap() + 1);
			}
			else
			{
				// For example, enterprise E with specific trap 7 gives "E.7".
				trapOid = trapPDU.getEnterprise() + "." + trapPDU.getSpecificTrap();
			}

			// The source is the agent address inside the PDU, not the packet's sender, and every
			// binding is kept as a variable.
			handleTrap(trapOid, trapPDU.getAgentAddress().toString(), getVariableBindings(trapPDU));
		}
		catch (Exception e)
		{
			logger.error("Error creating new SNMPTrap object", e);
		}
	}

	private void processv2Trap(PDU trapPDU, InetAddress inetAddress)
	{
		logger.debug("Received v2c or v3 trap");

		try
		{
			// First read through the variable bindings to find IP Address
			List<VariableBinding> varBinds = getVariableBindings(trapPDU);
			List<VariableBinding> trapVariables = new ArrayList<>(varBinds.size());
			String trapOid = null;
			// The packet sender is the default source; a snmpTrapAddress binding replaces it.
			String ipAddress = inetAddress.getHostAddress();

			for (VariableBinding varBind : varBinds)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Oid: " + varBind.getOid() + " Value: " + varBind.getVariable() + " Type: " + varBind.getVariable().getSyntaxString());
				}

				String varBindOid = varBind.getOid().toString();

				// The snmpTrapOID.0 should be the second VB, but can't guarantee it's the value at index 1.
				// snmpTrapEnterprise, which follows snmpTrapOID.0 in converted v1 traps, is taken only
				// while no trap OID has been read.
				if (varBindOid.startsWith("1.3.6.1.6.3.1.1.4.1") || (trapOid == null && varBindOid.startsWith("1.3.6.1.6.3.1.1.4.3")))
				{
					trapOid = varBind.getVariable().toString();
				}
				else if (varBindOid.startsWith("1.3.6.1.6.3.18.1.3"))
				{
					// snmpTrapAddress carries the address of the appliance the trap came from
					ipAddress = varBind.getVariable().toString();
					logger.info("Found IP Address in VarBind OID " + varBindOid + " value " + ipAddress);
				}
				else
				{
					trapVariables.add(varBind);
				}
			}

			// If we still haven't found a snmpTrapOID, then something is wrong.
			// Try assuming that snmpTrapOID is the 2nd var binding.
			if (trapOid == null)
			{
				// For example, with three unmatched bindings, the value at index 1 becomes the
				// OID, and that binding also stays in trapVariables.
				if (varBinds.size() > 1)
				{
					trapOid = varBinds.get(1).getVariable().toString();
				}
				else
				{
					// fall back to the snmpTrapOID.0 OID itself
					trapOid = "1.3.6.1.6.3.1.1.4.1.0";
				}
				logger.debug("Couldn't find snmpTrapOID, using index " + trapOid);
			}

			// The handler receives only the bindings that were not consumed as trap OID,
			// enterprise or address.
			handleTrap(trapOid, ipAddress, trapVariables);
		}
		catch (Exception e)
		{
			logger.error("Error creating new SNMPTrap object", e);
		}
	}

	private void handleTrap(String trapOid, String sourceIp, List<VariableBinding> variables)
	{
		logger.debug("trap received from {}: {}", sourceIp, trapOid);

		SnmpTrap snmpTrap = new SnmpTrap(trapOid, sourceIp, variables);
		snmpTrapHandler.handle(snmpTrap);
	}

	/**
	 * Safe to call before start, since snmp is still null then. Close failures are swallowed so
	 * shutdown continues.
	 */
	public void stop()
	{
		logger.info("Snmp Trap Listener stopped");

		if (snmp != null)
		{
			try
			{
				snmp.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

}
