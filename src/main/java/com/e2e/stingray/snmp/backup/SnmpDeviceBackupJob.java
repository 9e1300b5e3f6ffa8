/*
 * A scheduled backup job that wraps its inherited request in a DeviceBackupMessage and passes it
 * to the SNMP service proxy's runDeviceBackup. The proxy sits in a static field that the
 * application-scoped initializer fills in its @PostConstruct. execute therefore depends on that
 * initializer having been created first.
 */
package com.e2e.stingray.snmp.backup;

import com.e2e.stingray.common.cdi.Initializer;
import com.e2e.stingray.core.data.model.backup.DeviceBackupJob;
import com.e2e.stingray.core.data.model.backup.DeviceBackupMessage;
import com.e2e.stingray.core.service.snmp.SnmpServiceProxy;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

public class SnmpDeviceBackupJob extends DeviceBackupJob {

	private static SnmpServiceProxy snmpService;
	
	public void execute() {
		snmpService.runDeviceBackup(new DeviceBackupMessage(request));
	}
	
	@Initializer
	@ApplicationScoped
	static class SnmpDeviceBackupJobInitializer {
		
		@Inject
		private SnmpServiceProxy snmpService;
		
		@PostConstruct
		private void init() {
			SnmpDeviceBackupJob.snmpService = snmpService;
		}
	}
}
