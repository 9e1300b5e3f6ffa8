/*
 * Builds one NetworkInterface for each SNMP interface index of a device. The constructor takes the
 * SNMP functor from the shared SnmpContext and reads the ifTable index set once. handle() then
 * walks those indexes. For each index it writes that index's ifIndex, ifDescr and ifPhysAddress
 * into the same context, filters the interface, creates it, and passes it through the property
 * handlers that the InterfaceHandleType lists, in their order. Subclasses choose which interfaces
 * to keep through needToProcessCurrentNetworkInterfaceDependOnDevice, which can read the per-index
 * values just placed in the context.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.SnmpFunctor;
import com.e2e.stingray.snmp.util.MacAddressUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetworkInterfaceHandler {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	protected static final String IF_INDEX = "ifIndex";
	protected static final String IF_PHYS_ADDRESS = "ifPhysAddress";
	protected static final String IF_DESCR = "ifDescr";
	protected static final String IF_NAME = "ifName";
	protected static final String IF_TABLE = "ifTable";

	protected final SnmpFunctor snmp;

	protected final SnmpContext snmpContext;

	protected final InterfaceHandleType interfaceHandleType;

	protected final Device device;

	protected final Set<String> ifTable;

	public NetworkInterfaceHandler(final InterfaceHandleType interfaceHandleType, final Device device, final SnmpContext snmpContext) {
		snmp = (SnmpFunctor) snmpContext.get("snmp");
		this.snmpContext = snmpContext;
		this.interfaceHandleType = interfaceHandleType;
		this.device = device;
		this.ifTable = snmp.findIndexes(IF_TABLE);
	}

	/**
	 * Returns an empty list when the index set is null or empty. An index that does not parse as
	 * an int is logged and skipped. Any other exception from the context, the functor or the
	 * handlers propagates out of this method.
	 */
	public List<NetworkInterface> handle() {
		if (CollectionUtils.isEmpty(ifTable)) {
			logger.warn("Can't retrieve the network interface, because the interface indexs is empty");
			return Collections.emptyList();
		}

		final List<NetworkInterface> networkInterfaces = new ArrayList<>(ifTable.size());

		for (final String interfaceIdxString : ifTable) {
			try {
				final int interfaceIdx = Integer.parseInt(interfaceIdxString);
				// This must run before the filter and createInterface, because both read ifIndex,
				// ifDescr and ifPhysAddress from the context, which still holds the previous
				// index's values until this call overwrites them.
				setContext(interfaceIdx);

				if (needToProcessCurrentNetworkInterface()) {
					final NetworkInterface networkInterface = createInterface(interfaceIdx, snmpContext);
					// Property handlers build their OIDs from this stored index, so index 3 gives
					// ifOperStatus.3; the index therefore has to be set before they run.
					networkInterface.setData(CoreDeviceData.IF_INDEX, interfaceIdx);

					networkInterfaces.add(handleNetworkInterfaceProperties(interfaceHandleType, snmpContext, device, networkInterface));
				}
			} catch (final NumberFormatException e) {
				logger.warn("Can't retrieve network interface, because of illegal index string " + interfaceIdxString);
			}
		}

		return networkInterfaces;
	}

	protected NetworkInterface createInterface(final int interfaceIdx, final SnmpContext snmpContext) {
		final NetworkInterface networkInterface = new NetworkInterface(String.valueOf(interfaceIdx));
		networkInterface.setData(CoreDeviceData.MAC_ADDRESS, getMacAddress(snmpContext));
		networkInterface.setData(CoreDeviceData.DESCRIPTION, snmpContext.get(IF_DESCR));
		return networkInterface;
	}

	private String getMacAddress(final SnmpContext snmpContext) {
		final String model = (String) snmpContext.get("deviceModel");
		// Models whose name starts with this prefix get a MAC built from the serial number and
		// interface index instead of the reported ifPhysAddress.
		if (model != null && model.startsWith("SierraWireless")) {
			return buildMacAddressFromSerial("02", snmpContext);
		}
		return (String) snmpContext.get(IF_PHYS_ADDRESS);
	}

	protected String buildMacAddressFromSerial(final String prefix, final SnmpContext snmpContext) {
		final String serialNumber = (String) snmpContext.get("serialNumber");
		final Integer ifIndex = (Integer) snmpContext.get(IF_INDEX);

		// If either the serial number or the index is missing from the context, the reported
		// ifPhysAddress is used unchanged.
		if (serialNumber != null && ifIndex != null) {
			return MacAddressUtils.buildMacAddressFromSerial(prefix, serialNumber, ifIndex);
		}
		return (String) snmpContext.get(IF_PHYS_ADDRESS);
	}

	private NetworkInterface handleNetworkInterfaceProperties(final InterfaceHandleType interfaceHandleType, final SnmpContext snmpContext,
			final Device device, final NetworkInterface nextInterface) {
		for (final NetworkInterfacePropertyHandler handler : interfaceHandleType.getPropertyHandlers()) {
			handler.handle(snmpContext, device, nextInterface);
		}
		return nextInterface;
	}

	/**
	 * An interface is usable only when ifPhysAddress and ifDescr are non-empty strings and ifIndex
	 * is present in the context; an empty MAC string counts as missing.
	 */
	protected boolean isInterfaceDataAvailable() {
		final boolean ifPhyAddressAvailable = StringUtils.isNotEmpty((String) snmpContext.get(IF_PHYS_ADDRESS));
		return ifPhyAddressAvailable && isDescAndIndexAvailable();
	}

	protected boolean isDescAndIndexAvailable() {
		final boolean ifDescrAvailable = StringUtils.isNotEmpty((String) snmpContext.get(IF_DESCR));
		final boolean ifIndexAvailable = snmpContext.get(IF_INDEX) != null;
		return ifDescrAvailable && ifIndexAvailable;
	}

	/**
	 * Overwrites the three per-index keys in the shared context, so anything read from them
	 * afterwards refers to this index until the next call.
	 */
	protected void setContext(final int interfaceIdx) {
		snmpContext.put(IF_INDEX, interfaceIdx);
		snmpContext.put(IF_DESCR, snmp.findVarAsString(IF_DESCR + "." + interfaceIdx));
		snmpContext.put(IF_PHYS_ADDRESS, snmp.findVarAsHexString(IF_PHYS_ADDRESS + "." + interfaceIdx));
	}

	protected boolean needToProcessCurrentNetworkInterface() {
		return isInterfaceDataAvailable() && needToProcessCurrentNetworkInterfaceDependOnDevice();
	}

	protected abstract boolean needToProcessCurrentNetworkInterfaceDependOnDevice();

	protected boolean matchInterfaceByIfDescr(final String... filterKeyWord) {
		final String ifDesc = snmpContext.getAsString(IF_DESCR);
		for (final String keyWord : filterKeyWord) {
			// Each keyword is a regex that must match the whole ifDescr, not just part of it. For
			// ifDescr eth0, eth.* matches but eth does not. The first match returns true, and an
			// empty keyword list returns false.
			if (Pattern.compile(keyWord).matcher(ifDesc).matches()) {
				return true;
			}
		}
		return false;
	}
}
