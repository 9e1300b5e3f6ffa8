/*
 * Base class for SNMP device backups. backupDevice runs the subclass's backup step and logs any
 * throwable, which turns the status to FAILED. It then always runs cleanup and writes the backup
 * time, status and job name back to the device service. Subclasses implement backup, may override
 * cleanup, and can use getBackupFilename to build time-stamped paths on a firmware server. The
 * status starts as OK and is only ever changed here to FAILED.
 */
package com.e2e.stingray.snmp.backup;

import com.e2e.stingray.core.data.model.backup.DeviceBackupRequest;
import com.e2e.stingray.core.data.model.backup.DeviceBackupStatus;
import com.e2e.stingray.core.data.model.data.Timestamp;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.firmware.FirmwareServer;
import com.e2e.stingray.core.service.ServiceException;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.backup.DeviceBackupController;
import com.e2e.stingray.snmp.SnmpFunctorWrapper;
import com.e2e.stingray.snmp.controller.SnmpDeviceController;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SnmpDeviceBackupController extends SnmpDeviceController implements DeviceBackupController {

	private static final Logger logger = LoggerFactory.getLogger(SnmpDeviceBackupController.class);
	
	/**
	 * The pattern joins date and time with an underscore and separates time fields with dots, so
	 * the stamp contains no spaces or colons.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

	protected final DeviceBackupRequest request;
	protected final Device device;
	protected final int numRetries;
	
	private DeviceBackupStatus status = DeviceBackupStatus.OK;
	
	public SnmpDeviceBackupController(DeviceBackupRequest request, SnmpFunctorWrapper snmp, 
										Device device, int numRetries) {
		super(snmp);
		this.request = request;
		this.device = device;
		this.numRetries = numRetries;
	}
	
	@Override
	public void backupDevice() {
		try {
			backup();
		}
		catch (Throwable t) {
			// A ServiceException is logged by message only; any other throwable is passed as the
			// last argument, which slf4j logs with its stack trace.
			if (t instanceof ServiceException) {
				logger.warn("device backup failed for device {}: {}", device, t.getMessage());
			}
			else {
				logger.warn("device backup failed for device {}", device, t);
			}
			
			status = DeviceBackupStatus.FAILED;
		}
		finally {
			// Cleanup runs before the device record is updated, and the update happens on both
			// success and failure. If cleanup itself throws, updateDevice is skipped.
			cleanup();
			updateDevice(device);
		}
	}
	
	protected abstract void backup();
	
	protected void cleanup() {
	}
	
	private void updateDevice(Device device) {
		// A new Device holding just the id and the three backup fields is sent, not the device
		// passed in.
		Device d = new Device(device.getId());
		
		d.setData(CoreDeviceData.LAST_DEVICE_BACKUP_TIME, Timestamp.now().asEpochMillis());
		d.setData(CoreDeviceData.LAST_DEVICE_BACKUP_STATUS, status);
		d.setData(CoreDeviceData.BACKUP_JOB, request.getName());
		
		ServiceLocator.getDeviceService().updateDevice(d);
	}
	
	/**
	 * For filename "cfg" and device id "d1", the name handed to server.getFilePath is "cfg_d1_"
	 * followed by the local date-time stamp in the pattern above.
	 */
	protected String getBackupFilename(FirmwareServer server, String filename, Device device) {
		String dateTime = LocalDateTime.now().format(DATE_TIME_FORMATTER);
		return server.getFilePath(filename + "_" + device.getId() + "_" + dateTime);
	}
}
