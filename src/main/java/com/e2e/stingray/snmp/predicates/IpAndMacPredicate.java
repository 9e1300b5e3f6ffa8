package com.e2e.stingray.snmp.predicates;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.device.DeviceObject;
import com.e2e.stingray.core.service.license.LicenseService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicate for choosing Devices based on it's IP address and MAC address matching, and licensing service.
 */
public class IpAndMacPredicate extends LicensePredicate {
	private static final Logger logger = LoggerFactory.getLogger(IpAndMacPredicate.class);
	
	private final String ipAddress;
	private final String macAddress;

    /**
     * Constructs the predicate object with the IP address, mac address and license service
     * @param ipAddress ip address of the device
     * @param macAddress mac address of the device
     * @param licenseService license service to check if the devices has a valid service
     */
	public IpAndMacPredicate(String ipAddress, String macAddress, LicenseService licenseService) {
		super(licenseService);
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
	}

	@Override
	public boolean test(DeviceObject deviceObject) {
		// A DeviceObject that is not a Device throws ClassCastException.
		Device device = (Device) deviceObject;

		// Case-sensitive, null-safe matching: "AA:BB" does not match "aa:bb", and null matches
		// only null. The license lookup comes last, so it runs only for IP and MAC matches.
		return StringUtils.equals(device.getDataAsString(CoreDeviceData.IP_ADDRESS), ipAddress) &&
				StringUtils.equals(macAddress, device.getDataAsString(CoreDeviceData.MAC_ADDRESS)) && isLicensed(device);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("IpMacAuthorizedDeviceFilter");
		sb.append("{ipAddress='").append(ipAddress).append('\'');
		sb.append(", macAddress='").append(macAddress).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
