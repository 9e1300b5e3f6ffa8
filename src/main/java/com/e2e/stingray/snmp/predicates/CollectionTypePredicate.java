package com.e2e.stingray.snmp.predicates;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.device.DeviceObject;
import com.e2e.stingray.core.service.license.LicenseService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicate for choosing Devices based on it's model and role
 */
public class CollectionTypePredicate extends LicensePredicate {
	private static final Logger logger = LoggerFactory.getLogger(CollectionTypePredicate.class);
    private final String model;
    private final String role;

    /**
     * Constructs the predicate with the model, role and license service
     * @param model model of the device
     * @param role role of the device
     * @param licenseService license service to check the license status
     */
    public CollectionTypePredicate(String model, String role, LicenseService licenseService) {
		super(licenseService);
		
        this.model = model;
        this.role = role;
    }

    @Override
	public boolean test(DeviceObject deviceObject) {
		// A DeviceObject that is not a Device throws ClassCastException.
		Device device = (Device) deviceObject;
		
		// License and blackout are checked before model and role, so a rejected device logs why it
		// was skipped.
		if (!isLicensed(device)) {
			logger.debug("Device " + device.getId() + " has an expired license, skipping collection");
			return false;
		}

		if (device.isBlackedOut()) {
			logger.debug("Device " + device.getId() + " is blackedout, skipping collection");
			return false;
		}

		// Case-insensitive and null-safe: "ABC" matches "abc", and a null model or role matches
		// only a device that has no value for that field.
		return StringUtils.equalsIgnoreCase(device.getDataAsString(CoreDeviceData.MODEL), model) &&
				StringUtils.equalsIgnoreCase(device.getDataAsString(CoreDeviceData.ROLE), role);
	}

	@Override
	public String toString() {
		return "CollectionTypePredicate{" +
				"model='" + model + '\'' +
				", role=" + role +
				'}';
	}
}
