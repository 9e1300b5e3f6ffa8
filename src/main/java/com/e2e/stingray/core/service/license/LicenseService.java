/*
 * Answers every licence check with a constant false, whatever object id is passed, null included.
 */
package com.e2e.stingray.core.service.license;

import javax.enterprise.context.ApplicationScoped;

/**
 * Licences of the platform's objects. No licence is installed on this platform, so no object is
 * licensed.
 */
@ApplicationScoped
public class LicenseService {

    public boolean isObjectLicensed(String objectId) {
        return false;
    }
}
