/*
 * Matches a device only when the license service reports its id as licensed. The other predicates
 * reuse isLicensed and add their own checks.
 */
package com.e2e.stingray.snmp.predicates;

import com.e2e.stingray.core.data.model.device.DeviceObject;
import com.e2e.stingray.core.data.model.query.DevicePredicate;
import com.e2e.stingray.core.service.license.LicenseService;

public class LicensePredicate implements DevicePredicate {
    private final LicenseService licenseService;

    public LicensePredicate(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public boolean isLicensed(DeviceObject device){
        // Looks up the device by id alone.
        return licenseService.isObjectLicensed(device.getId());
    }

    @Override
    public boolean test(DeviceObject deviceObject) {
        return isLicensed(deviceObject);
    }
}
