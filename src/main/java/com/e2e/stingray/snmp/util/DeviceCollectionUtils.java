/*
 * Static helpers that read SNMP values through an SnmpFunctor and either write them onto a Device
 * or turn them into rate or difference figures. The rate and diff helpers build a key from the
 * object id and the OID, or the data name, joined by "_". They pass that key, the raw value and
 * the current time to DiscoveryContextFunctor, so samples are kept apart per object and source. A
 * missing value returns null without calling it. Interface handling is passed to a handler picked
 * by NetworkInterfaceHandlerFactory.
 */
package com.e2e.stingray.snmp.util;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.device.DeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.networkinterface.InterfaceHandleType;
import com.e2e.stingray.snmp.networkinterface.NetworkInterfaceHandler;
import com.e2e.stingray.snmp.networkinterface.NetworkInterfaceHandlerFactory;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.DiscoveryContextFunctor;
import com.e2e.stingray.snmp.script.SnmpFunctor;

import java.util.Collections;
import java.util.List;

public class DeviceCollectionUtils {
	/**
	 * Mode code mapping: 2 gives v1 only, 3 gives v2 only, 4 gives v3 only, 5 gives v1 and v2, and
	 * 6 gives all three. Any other number, like a missing value, leaves all three flags false.
	 */
	public static void setMdsSnmpMode(Device device, SnmpFunctor snmp, String snmpModeOid) {
		Integer snmpMode = snmp.findVarAsInt(snmpModeOid);
		if (snmpMode == null) {
			device.setData(CoreDeviceData.SNMP_V1, false);
			device.setData(CoreDeviceData.SNMP_V2, false);
			device.setData(CoreDeviceData.SNMP_V3, false);
		} else {
			device.setData(CoreDeviceData.SNMP_V1, snmpMode == 2 || snmpMode == 5 || snmpMode == 6);
			device.setData(CoreDeviceData.SNMP_V2, snmpMode == 3 || snmpMode == 5 || snmpMode == 6);
			device.setData(CoreDeviceData.SNMP_V3, snmpMode == 4 || snmpMode == 6);
		}
	}
	
	/**
	 * Key example: objectId "port7" with oid "1.3.6" gives "port7_1.3.6"; a value absent from the
	 * SNMP result returns null.
	 */
	public static Double getRate(SnmpFunctor snmp, String objectId, String oid) {
		Double rawValue = snmp.findVarAsDouble(oid);
		return rawValue == null ? null : DiscoveryContextFunctor.rate(objectId + "_" + oid, rawValue, System.currentTimeMillis());
	}
	
	public static Double getDiff(SnmpFunctor snmp, String objectId, String oid) {
		Double rawValue = snmp.findVarAsDouble(oid);
		return rawValue == null ? null : DiscoveryContextFunctor.diff(objectId + "_" + oid, rawValue, System.currentTimeMillis());
	}
	
	/**
	 * Same key format as getDiff(snmp, ...), so calls with the same objectId and oid share a key
	 * whichever reader type is used.
	 */
	public static Double getIntDiff(SnmpFunctor snmp, String objectId, String oid) {
		Integer rawValue = snmp.findVarAsInt(oid);
		return rawValue == null ? null : DiscoveryContextFunctor.diff(objectId + "_" + oid, rawValue, System.currentTimeMillis());
	}

	public static Double getLongDiff(SnmpFunctor snmp, String objectId, String oid) {
		Long rawValue = snmp.findVarAsLong(oid);
		return rawValue == null ? null : DiscoveryContextFunctor.diff(objectId + "_" + oid, rawValue, System.currentTimeMillis());
	}

	/**
	 * Keyed by the data item's name rather than an OID; the value is widened to double, and a null
	 * value returns null.
	 */
	public static Double getDiff(String objectId, DeviceData data, Number value) {
		return value == null ? null : DiscoveryContextFunctor.diff(objectId + "_" + data.getName(), value.doubleValue(), System.currentTimeMillis());
	}

	/**
	 * Stores the three strings read from the given OIDs under the firmware keys as returned, with
	 * no checks.
	 */
	public static void setFirmwareVersionInfo(SnmpFunctor snmp, Device device, String firmwareVersion, String firmwareVersionFlashImage1, String firmwareVersionFlashImage2) {
		device.setData(CoreDeviceData.FIRMWARE_VERSION, snmp.findVarAsString(firmwareVersion));
		device.setData(CoreDeviceData.FIRMWARE_VERSION_IMAGE1, snmp.findVarAsString(firmwareVersionFlashImage1));
		device.setData(CoreDeviceData.FIRMWARE_VERSION_IMAGE2, snmp.findVarAsString(firmwareVersionFlashImage2));
	}

	public static List<NetworkInterface> handleNetworkInterface(InterfaceHandleType interfaceHandleType, Device device, SnmpContext snmpContext) {
		NetworkInterfaceHandler handler = NetworkInterfaceHandlerFactory.getNetworkInterfaceHandlerInstance(interfaceHandleType, device, snmpContext);
		// An interface type with no handler gives an empty immutable list, never null.
		return handler == null ? Collections.emptyList() : handler.handle();
	}
}
