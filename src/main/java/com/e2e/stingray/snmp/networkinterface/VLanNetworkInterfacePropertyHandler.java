/*
 * Classifies an interface from its ifDescr, using VLAN ids read over SNMP when VLAN is enabled and
 * fixed description lists otherwise.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.networkinterface.NetworkInterfaceType;

import java.util.Arrays;

public abstract class VLanNetworkInterfacePropertyHandler extends NetworkInterfacePropertyHandler {

	public NetworkInterfaceType getInterfaceType(final String ifDescr, final String vLanEnableOid, final String vLanMgmtOid, final String vLanDataOid) {
		NetworkInterfaceType type;
		if (isVLanEnabled(vLanEnableOid)) {
			// The management id is tested before the data id, so a description matching both
			// becomes VLANMGMT. With VLAN disabled, eth0 becomes ETHERNET and msd0 or wlan0
			// becomes WIRELESS.
			if (isInterfaceAVlanInterface(ifDescr, vLanMgmtOid)) {
				type = NetworkInterfaceType.VLANMGMT;
			} else if (isInterfaceAVlanInterface(ifDescr, vLanDataOid)) {
				type = NetworkInterfaceType.VLANDATA;
			} else {
				type = NetworkInterfaceType.OTHER;
			}
		} else {
			type = getCommonNetworkInterfaceType(ifDescr, Arrays.asList(ETH0), Arrays.asList(MSD0, WLAN0));
		}
		return type;
	}

	protected boolean isInterfaceAVlanInterface(final String ifDescr, final String vLanInterfaceOid) {
		final String vLanInterfaceId = getVLanInterfaceId(vLanInterfaceOid);
		// Looks for a dot plus the id at the end of ifDescr, so id 10 matches eth0.10 but not
		// eth0.110; a null id never matches.
		return vLanInterfaceId == null ? false : ifDescr.endsWith("." + vLanInterfaceId);
	}

	public boolean isVLanEnabled(final String vLanEnableOid) {
		// Any value other than 2 counts as disabled and sends classification to the description
		// lists.
		return snmp.findVarAsInt(vLanEnableOid) == 2;
	}

	public String getVLanInterfaceId(final String vLanInterfaceOid) {
		return snmp.findVarAsString(vLanInterfaceOid);
	}
}
