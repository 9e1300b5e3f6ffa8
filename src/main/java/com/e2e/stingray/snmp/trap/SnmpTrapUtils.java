/*
 * Builds a trap notification event from an alert and fires it, filling in the alert's severity,
 * time and message, the device's name and URL, and this host's name and address. The device is
 * looked up by the alert's object ID, and the host data comes from the installed service; both
 * lookups go through ServiceLocator. When no device matches, it logs at info level and returns
 * without firing anything.
 */
package com.e2e.stingray.snmp.trap;

import com.e2e.stingray.core.data.model.alert.Alert;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.event.CoreEventData;
import com.e2e.stingray.core.data.model.notification.SnmpTrapNotificationEvent;
import com.e2e.stingray.core.data.model.rule.EventSeverity;
import com.e2e.stingray.core.data.model.service.CoreServiceData;
import com.e2e.stingray.core.data.model.service.InstalledService;
import com.e2e.stingray.core.data.util.DeviceUtils;
import com.e2e.stingray.core.service.ServiceLocator;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpTrapUtils {
    private static final Logger logger = LoggerFactory.getLogger(SnmpTrapUtils.class);

    public static void sendSnmpTrap(Alert alert) {
        Device device = ServiceLocator.getDeviceService().retrieveDevice(alert.getObjectId());
        if (device == null) {
            logger.info("device {} not found for alert... trap not sent", alert.getObjectId());
            return;
        }

        InstalledService service = ServiceLocator.getServiceService().getInstalledService();
        SnmpTrapNotificationEvent event = new SnmpTrapNotificationEvent();
        event.setObjectId(alert.getObjectId());
        event.setSeverity(EventSeverity.from(alert.getSeverity()));
        // A cleared alert uses its cleared time. BooleanUtils.isTrue treats a null cleared flag as
        // false, so such an alert keeps its original timestamp.
        event.setTimestamp(BooleanUtils.isTrue(alert.isCleared()) ? alert.getClearedTime() : alert.getTimestamp());
        event.setData(CoreEventData.MESSAGE, alert.getMessage());
        // The alert message fills both MESSAGE and SUMMARY.
        event.setData(CoreEventData.SUMMARY, alert.getMessage());
        event.setData(CoreEventData.SERVICE, "snmp");
        event.setData(CoreEventData.OBJECT_NAME, device.getDataAsString(CoreDeviceData.NAME));
        event.setData(CoreEventData.HOST_NAME, service.getDataAsString(CoreServiceData.HOSTNAME));
        event.setData(CoreEventData.HOST_IP, service.getDataAsString(CoreServiceData.IP_ADDRESS));
        event.setData(CoreEventData.URL, DeviceUtils.getDeviceUrl(device.getId()));
        event.setData(CoreEventData.CLEARED, alert.isCleared());
        event.fire();
    }
}
