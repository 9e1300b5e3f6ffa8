/*
 * Builds platform paths for devices.
 */
package com.e2e.stingray.core.data.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DeviceUtils {

    /**
     * @return the path of the device's page in the platform
     */
    public static String getDeviceUrl(String deviceId) {
        // The id is form-encoded, so a space becomes "+" and "/" becomes "%2F".
        return "/devices/" + URLEncoder.encode(deviceId, StandardCharsets.UTF_8);
    }
}
