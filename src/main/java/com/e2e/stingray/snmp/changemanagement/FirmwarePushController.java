/*
 * Base for device-specific firmware upgrades and reboots over SNMP. pushFirmware reads sysObjectID
 * and refuses to start while a push is already running. It then records the active and inactive
 * slots, lets the subclass initialise and trigger the download, and polls until the push has been
 * seen running and then stopped. The restart methods pick a slot (active, the other one, the newer
 * version string, or an exact version) and set the reboot OID. Subclasses implement doFirmwarePush
 * and isFirmwarePushRunning and override the slot, version and OID hooks, whose defaults return -1
 * or empty strings.
 */
package com.e2e.stingray.snmp.changemanagement;

import com.e2e.stingray.common.util.SleepUtils;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.changemanagement.ChangeTemplate;
import com.e2e.stingray.core.data.model.changemanagement.SnmpChangeRequest;
import com.e2e.stingray.snmp.SnmpFunctorWrapper;
import com.google.common.base.MoreObjects;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FirmwarePushController extends ChangeController {
    private static final Logger logger = LoggerFactory.getLogger(FirmwarePushController.class);

    /**
     * Retry count handed to snmpSet when triggering a reboot.
     */
    protected static final int NUM_RETRIES = 10;
    protected static final int DEVICE_FTP_TIMEOUT = 60;
    /**
     * Wait after triggering the download before polling begins.
     */
    protected static final int MIN_DOWNLOAD_DELAY = 10000; //milliseconds

    /**
     * Pause between status polls in monitorFirmwarePush.
     */
    protected static final int STATUS_CHECK_DELAY = 30000; //milliseconds

    /**
     * Slot numbers 1 or 2, filled by pushFirmware or the restart methods before use.
     */
    private int activeImage;

    private int inactiveImage;
    protected String sysObjectID;
    protected boolean accessPoint;

    // Used for detecting when device enters a "Stalled" state
    protected LocalDateTime lastStatusChangeTime;
    /**
     * Compared with each incoming status in updateProgress; only a different value resets
     * lastStatusChangeTime.
     */
    protected String lastStatus;

    protected FirmwarePushController(SnmpChangeRequest changeRequest, ChangeTemplate changeTemplate, String runId, SnmpFunctorWrapper snmp, ChangeResultDetail changeResult) {
        super(changeRequest, changeTemplate, runId, snmp, changeResult);

    }

    protected void pushFirmware() {
        // Cleanup is skipped only when another push is already running, leaving that push alone;
        // every other exit, including failures, runs cleanup().
        boolean cleanup = true;

        try {
            sysObjectID = snmp.findVarAsString("sysObjectID.0");

            if (sysObjectID == null) {
                logger.warn("Unable to get sysObjectID for device");
                throw new ChangeManagementServiceException(ChangeManagementError.DEVICE_NOT_SUPPORTED);
            }

            // Passes false because no upgrade from this run has started yet.
            if (isFirmwarePushRunning(false)) {
                cleanup = false;
                logger.warn("Device not ready: there is an ongoing firmware push towards this device");
                throw new ChangeManagementServiceException(ChangeManagementError.DEVICE_NOT_READY);
            }



            // Order matters: the inactive slot is derived from activeImage, so active 1 gives
            // inactive 2, and the default -1 gives 1.
            activeImage = getActiveFirmwareImage();
            inactiveImage = getInactiveImageLocation();

            initialize(changeTemplate);

            if (!doFirmwarePush()) {
                logger.warn("Device failed to retrieve firmware from Server");
                throw new ChangeManagementServiceException(ChangeManagementError.REPROGRAM_ERROR, "Failed to retrieve firmware");
            }

            SleepUtils.sleepQuietly(MIN_DOWNLOAD_DELAY);
            monitorFirmwarePush();
        } finally {

            if (cleanup) {
                cleanup();
            }
        }
    }

    protected void restartActive() {
        activeImage = getActiveFirmwareImage();
        logger.debug("reboot to active image: {}", activeImage);
        rebootToImage(activeImage);
    }

    protected void restartInactive() {
        activeImage = getActiveFirmwareImage();
        inactiveImage = getInactiveImageLocation();
        logger.debug("reboot to inactive image: {}", inactiveImage);
        rebootToImage(inactiveImage);
    }

    protected void restartLatest() {
        int image = getLatestImage();
        // -1 means the latest version is already active or both slots hold the same version, and
        // nothing is done.
        if (image != -1) {
            logger.debug("reboot to latest image: {}", image);
            rebootToImage(image);
        }
    }

    private int getLatestImage() {
        try {
            activeImage = getActiveFirmwareImage();

            String version1 = getFirmwareVersionInSlot(1);
            String version2 = getFirmwareVersionInSlot(2);

            // compareTo is a plain string comparison, so "10.0" sorts before "9.0"; with slot 1 at
            // "2.1", slot 2 at "2.0" and slot 1 active, the result is -1 and no reboot happens.
            if (version1.compareTo(version2) > 0) {
                return activeImage == 1? -1 : 1;
            } else if (version1.compareTo(version2) < 0) {
                return activeImage == 2? -1 : 2;
            } else {
                return -1;
            }
        } catch (Exception e) {
            logger.warn("Error retrieving latest image from device", e);
            throw new ChangeManagementServiceException(e, ChangeManagementError.RETRIEVE_VERSION_ERROR);
        }
    }

    protected void restartVersion() {
        int image = getImageForVersion(changeRequest.getFirmwareVersion());
        if (image != -1) {
            logger.debug("reboot to version {}: {}", changeRequest.getFirmwareVersion(), image);
            rebootToImage(image);
        }
    }

    private int getImageForVersion(String version) {
        try {
            activeImage = getActiveFirmwareImage();

            String version1 = getFirmwareVersionInSlot(1);
            String version2 = getFirmwareVersionInSlot(2);

            // Exact string match, slot 1 checked first; a version found only in the active slot
            // yields -1, so no reboot, and an unknown version is only logged.
            if (version1.equals(version)) {
                return activeImage == 1? -1 : 1;
            } else if (version2.equals(version)) {
                return activeImage == 2? -1 : 2;
            } else {
                logger.debug("firmware version {} not found", version);
                return -1;
            }
        } catch (Exception e) {
            logger.warn("Error retrieving image for firmware version", e);
            throw new ChangeManagementServiceException(e, ChangeManagementError.RETRIEVE_VERSION_ERROR);
        }
    }

    /**
     * Default hook; with -1 neither slot counts as active, so the restart methods never return -1
     * on that account.
     */
    protected int getActiveFirmwareImage() {
        return -1;
    }

    private int getInactiveImageLocation() {
        return activeImage == 1 ? 2 : 1;
    }

    protected void initialize(ChangeTemplate changeTemplate) { }

    protected abstract boolean doFirmwarePush();

    protected void monitorFirmwarePush() {
        // Completion needs a poll showing the push running followed by one showing it stopped; if
        // it never shows as running, only the stall timeout ends the loop.
        boolean done = false;
        boolean upgradeStarted = false;

        lastStatusChangeTime = LocalDateTime.now();

        while (!done) {
            try {
                snmp.clear();

                if (isFirmwarePushRunning(upgradeStarted)) {
                    upgradeStarted = true;
                } else if (upgradeStarted) {
                    logger.debug("Firmware push completed");
                    done = true;
                }

                // Checked on every pass, including the one that sees completion, so a late stall
                // can still fail the run.
                checkFirmwarePushTimeout();

                SleepUtils.sleepQuietly(STATUS_CHECK_DELAY);
            } catch (Exception e) {
                // Rethrowing service exceptions lets REPROGRAM_STALLED and subclass errors end the
                // loop; any other error is logged and only the timeout is checked.
                if (e instanceof ChangeManagementServiceException)
                    throw (ChangeManagementServiceException) e;

                logger.debug("Error checking reprogram status", e);
                checkFirmwarePushTimeout();
            }
        }
    }

    protected abstract boolean isFirmwarePushRunning(boolean upgradeStarted);

    protected void checkFirmwarePushTimeout() {
        // The template timeout wins over the configuration default, in seconds; for example a
        // timeout of 600 with the last change 601 seconds ago throws REPROGRAM_STALLED.
        int timeout = MoreObjects.firstNonNull(changeTemplate.getFileTransferTimeout(), configuration.getFileTransferTimeout());
        int secondsSinceStatusChange = (int) ChronoUnit.SECONDS.between(lastStatusChangeTime, LocalDateTime.now());
        if (secondsSinceStatusChange > timeout) {
            throw new ChangeManagementServiceException(ChangeManagementError.REPROGRAM_STALLED, timeout);
        }
    }

    protected void updateProgress(String status, Integer percentComplete) {
        // Null-safe comparison; a repeated status does not reset the stall clock, so a device
        // reporting the same status beyond the timeout counts as stalled.
        if (!StringUtils.equals(lastStatus, status)) {
            logger.debug("Sending progress update: {}", status);
            lastStatusChangeTime = LocalDateTime.now();
            lastStatus = status;
            updateChangeResult(status, percentComplete);
        } else {
            logger.debug("Status [{}] hasn't changed since the last update", status);
        }
    }

    private void rebootToImage(int image)
    {
        // A false result from snmpSet after NUM_RETRIES attempts becomes RESTART_ERROR.
        if (!snmpSet(getFirmwareTriggerRebootOid(), getRebootValueForSide(image), NUM_RETRIES)) {
            logger.warn("Reboot to image {} failed, this could be the result of the device taking too long to respond to the reboot request", image);
            throw new ChangeManagementServiceException(ChangeManagementError.RESTART_ERROR);
        }
    }

    protected String getFirmwareVersionInSlot(int slot) {
        return "";
    }

    protected String getFirmwareTriggerRebootOid() {
        return "";
    }

    /**
     * Default maps slot to the reboot value unchanged, so slot 2 sends 2.
     */
    protected int getRebootValueForSide(int side) {
        return side;
    }

}
