/*
 * Base type for the steps that each fill one property of a NetworkInterface. handle() copies the
 * SNMP functor from the context into the snmp field and then calls the subclass's execute, so snmp
 * holds the functor of the most recent call. Handlers run in the order the InterfaceHandleType
 * lists them. Some read values that earlier handlers stored on the interface, such as the error
 * and discard rates summed by totalErrRate.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterfaceType;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.SnmpFunctor;

import java.util.List;
import java.util.Map;

public abstract class NetworkInterfacePropertyHandler {

	protected static final String IF_INDEX = "ifIndex";
	protected static final String IF_DESCR = "ifDescr";
	protected static final String IF_TYPE = "ifType";
	protected static final String IF_MTU = "ifMtu";
	protected static final String IF_SPEED = "ifSpeed";

	protected static final String IF_ADMIN_STATUS = "ifAdminStatus";
	protected static final String IF_OPER_STATUS = "ifOperStatus";
	protected static final String IF_IN_OCTETS = "ifInOctets";
	protected static final String IF_OUT_OCTETS = "ifOutOctets";
	protected static final String IF_IN_UCAST_PKTS = "ifInUcastPkts";
	protected static final String IF_OUT_UCAST_PKTS = "ifOutUcastPkts";
	protected static final String IF_IN_NUCAST_PKTS = "ifInNUcastPkts";
	protected static final String IF_OUT_NUCAST_PKTS = "ifOutNUcastPkts";

	protected static final String IF_IN_ERRORS = "ifInErrors";
	protected static final String IF_OUT_ERRORS = "ifOutErrors";
	protected static final String IF_IN_DISCARDS = "ifInDiscards";
	protected static final String IF_OUT_DISCARDS = "ifOutDiscards";

	protected static final String IF_IN_UNKNOWN_PROTOS = "ifInUnknownProtos";

	protected static final String DEVICE_MACADDRESS = "deviceMacAddress";
	protected static final String IS_AP = "isAP";
	protected static final String IS_BACKUP_DEVICE = "isBackupDevice";

	protected static final String DEVICE_MODEL = "deviceModel";

	protected static final String ETH0 = "eth0";
	protected static final String MSD0 = "msd0";
	protected static final String WLAN0 = "wlan0";
	protected static final String LAN = "LAN";

	public static final String ADMIN_UP_COUNT = "adminUpCount";
	public static final String TOTAL_ERRORS_RATE = "totalErrorsRate";

	protected SnmpFunctor snmp;

	public void handle(final SnmpContext snmpContext, final Device device, final NetworkInterface networkInterface) {
		snmp = (SnmpFunctor) snmpContext.get("snmp");
		execute(snmpContext, networkInterface);
	}

	protected abstract void execute(final SnmpContext snmpContext, NetworkInterface networkInterface);

	/**
	 * Sums the non-null, non-zero rates and adds that sum to the running total stored under
	 * totalErrorsRate in the context, creating the entry on first use. For example, rates 0.5 and
	 * null with a stored total of 1.0 return 0.5 and leave 1.5 stored.
	 */
	protected static Double totalErrRate(final List<Double> rates, final Map<String, Object> snmpContext) {
		Double totalRes = 0.0;
		for (final Double rate : rates) {
			if (rate != null && rate.doubleValue() != 0) {
				totalRes += rate;
			}
		}

		final Double totalErrorsRate = (Double) snmpContext.get(TOTAL_ERRORS_RATE);
		snmpContext.put(TOTAL_ERRORS_RATE,
				totalErrorsRate == null ? totalRes.doubleValue() : totalErrorsRate.doubleValue() + totalRes.doubleValue());
		return totalRes;
	}

	protected String getIfDescription(final SnmpContext snmpContext) {
		return snmpContext.getAsString(IF_DESCR);
	}

	protected NetworkInterfaceType getCommonNetworkInterfaceType(final String ifDescr, final List<String> descriptionsForEthernet,
			final List<String> descriptionsForWireless) {
		NetworkInterfaceType type;
		// Matching uses equals, so it is exact and case-sensitive. The Ethernet list is checked
		// first, so a description found in both lists becomes ETHERNET, and a description in
		// neither list becomes OTHER.
		if (descriptionsForEthernet.contains(ifDescr)) {
			type = NetworkInterfaceType.ETHERNET;
		} else if (descriptionsForWireless.contains(ifDescr)) {
			type = NetworkInterfaceType.WIRELESS;
		} else {
			type = NetworkInterfaceType.OTHER;
		}
		return type;
	}
}
