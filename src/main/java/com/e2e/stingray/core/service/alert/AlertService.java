/*
 * Keeps at most one active alert per rule and object in a concurrent map, keyed by the rule and
 * object id joined with "|". Adding an alert gives it a fresh random id and replaces any alert
 * under the same key. Updating either stores the alert or, when it is cleared, drops the key.
 */
package com.e2e.stingray.core.service.alert;

import com.e2e.stingray.core.data.model.alert.Alert;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The active alerts, kept in memory by rule and object; each change is logged.
 */
@ApplicationScoped
public class AlertService {

    private static final Logger logger = LoggerFactory.getLogger(AlertService.class);

    private final Map<String, Alert> activeAlerts = new ConcurrentHashMap<>();

    private static String key(String rule, String objectId) {
        // Example: rule "cpu" on object "r1" gives "cpu|r1"; a null part becomes the text "null".
        return rule + "|" + objectId;
    }

    public void addAlert(Alert alert) {
        alert.setId(UUID.randomUUID().toString());
        activeAlerts.put(key(alert.getRule(), alert.getObjectId()), alert);
        logger.info("Alert added: {}", alert);
    }

    /**
     * Replaces the active alert; a cleared alert is no longer active.
     */
    public void updateAlert(Alert alert) {
        String key = key(alert.getRule(), alert.getObjectId());
        // isCleared may be null; only TRUE removes the alert, so null counts as not cleared.
        if (BooleanUtils.isTrue(alert.isCleared())) {
            activeAlerts.remove(key);
            logger.info("Alert cleared: {}", alert);
        } else {
            activeAlerts.put(key, alert);
            logger.info("Alert updated: {}", alert);
        }
    }

    /**
     * @return the active alert of the rule on the object, null when there is none
     */
    public Alert retrieveActiveAlert(String rule, String objectId) {
        return activeAlerts.get(key(rule, objectId));
    }
}
