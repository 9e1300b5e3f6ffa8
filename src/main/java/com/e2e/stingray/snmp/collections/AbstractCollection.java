/*
 * Provides the shared base for SNMP collections that turn polled values into one Device record.
 * The constructor reads the device's attributes from the SnmpContext, builds a Device keyed by
 * getDeviceId(), and puts its own remotes, apRemotes, connRemotes, endpoints and tailEndLinks
 * collections into the context, so additions made through the context show up in these fields.
 * run() calls the subclass's collectData() and then returns the device. The protected helpers read
 * values through SnmpFunctor and write them onto the device, remove duplicate interfaces, look up
 * and update other devices through DeviceService, and start discovery through SnmpService.
 */
package com.e2e.stingray.snmp.collections;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.device.DeviceData;
import com.e2e.stingray.core.data.model.device.DeviceObject;
import com.e2e.stingray.core.data.model.discovery.SnmpAutoDiscoveryRequest;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.core.data.model.query.DevicePredicate;
import com.e2e.stingray.core.data.model.query.PredicateBuilder;
import com.e2e.stingray.core.data.model.snmp.SnmpStatus;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.core.service.snmp.SnmpService;
import com.e2e.stingray.snmp.SnmpVariable;
import com.e2e.stingray.snmp.model.EndpointEntry;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.DiscoveryContextFunctor;
import com.e2e.stingray.snmp.script.SnmpFunctor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCollection {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCollection.class);

    protected final SnmpContext snmpContext;
    protected final SnmpFunctor snmp;
    protected final DiscoveryContextFunctor discoveryContext;

    protected final Device device;
    protected final String deviceId;
    protected final String serialNumber;
    protected final String deviceIPAddress;
    protected final String deviceMacAddress;
    protected final String backupDeviceIPAddress;
    protected final String backupDeviceMacAddress;
    protected final boolean isBackupDevice;
    protected final String deviceModel;
    protected final String deviceRole;
    protected final boolean isAP;
    protected final SnmpStatus snmpStatus;
    protected final long now;

    protected final List<Device> remotes = new ArrayList<>();
    private final List<Device> apRemotes = new ArrayList<>();
    private final Set<String> connRemotes = new HashSet<>();
    protected final List<EndpointEntry> endpoints = new ArrayList<>();
    protected final List<Device> tailEndLinks = new ArrayList<>();

    protected final DeviceService deviceService;

    public AbstractCollection(SnmpContext snmpContext, SnmpFunctor snmp) {
        this.snmpContext = snmpContext;
        this.snmp = snmp;
        this.discoveryContext = new DiscoveryContextFunctor(snmpContext);

        this.serialNumber = snmpContext.getAsString("serialNumber");
        this.deviceIPAddress = snmpContext.getAsString("deviceIPAddress");
        this.deviceMacAddress = snmpContext.getAsString("deviceMacAddress");
        this.backupDeviceIPAddress = snmpContext.getAsString("backupDeviceIPAddress");
        this.backupDeviceMacAddress = snmpContext.getAsString("backupDeviceMacAddress");
        // BooleanUtils.isTrue turns a missing (null) entry into false, but a non-Boolean value
        // under this key makes the cast throw ClassCastException.
        this.isBackupDevice = BooleanUtils.isTrue((Boolean)snmpContext.get("isBackupDevice"));
        this.deviceModel = snmpContext.getAsString("deviceModel");
        this.deviceRole = snmpContext.getAsString("deviceRole");
        this.isAP = BooleanUtils.isTrue((Boolean)snmpContext.get("isAP"));
        this.snmpStatus = (SnmpStatus)snmpContext.get("snmpStatus");
        this.now = System.currentTimeMillis();

        // getDeviceId() is called from the constructor, so an override runs before any subclass
        // field is initialised and may only use the fields set above; the default returns
        // serialNumber, which is why it is read first.
        this.deviceId = getDeviceId();
        this.device = new Device(deviceId);

        // The context gets these same instances rather than copies, so these puts must stay after
        // the fields are created and the fields must not be reassigned.
        snmpContext.put("remotes", remotes);
        snmpContext.put("apRemotes", apRemotes);
        snmpContext.put("connRemotes", connRemotes);
        snmpContext.put("endpoints", endpoints);
        snmpContext.put("tailEndLinks", tailEndLinks);

        this.deviceService = ServiceLocator.getDeviceService();
    }

    /**
     * The device is returned even when collectData() stopped early, so callers always get at least
     * the id and whatever status was set.
     */
    protected Device run() {
        collectData();
        return device;
    }

    protected String getDeviceId() {
        return serialNumber;
    }

    protected abstract void collectData();

    /**
     * The status is written before the test, so an aborted collection still records why; a null
     * status also counts as an error because it is not STATUS_OK.
     */
    protected boolean hasSnmpError() {
        device.setData(CoreDeviceData.SNMP_STATUS, snmpStatus);

        return snmpStatus != SnmpStatus.STATUS_OK;
    }

    /**
     * A blank MAC gives STATUS_MAC_NOT_FOUND and any other mismatch gives
     * STATUS_MAC_DOES_NOT_MATCH. The comparison is exact and case-sensitive, so the same MAC
     * written in different case fails.
     */
    protected boolean checkMacAddress(String actualMacAddress) {
        if(StringUtils.isBlank(actualMacAddress) || !actualMacAddress.equals(deviceMacAddress)) {
            logger.info("Create Topology({}) - Device MAC({}) does not equal expected MAC({}): cancelling topology object creation",
                deviceIPAddress, actualMacAddress, deviceMacAddress);
            device.setData(CoreDeviceData.SNMP_STATUS,
                StringUtils.isBlank(actualMacAddress)?SnmpStatus.STATUS_MAC_NOT_FOUND:SnmpStatus.STATUS_MAC_DOES_NOT_MATCH);
            return false;
        }

        return true;
    }

    protected void setUptime() {
        Long uptimeTicks = snmp.findVarAsLong("sysUpTime.0");
        if(uptimeTicks != null) {
            // sysUpTime counts hundredths of a second, and integer division truncates, so 123456
            // ticks is stored as 1234 seconds.
            device.setData(CoreDeviceData.UPTIME, uptimeTicks / 100);
        }
    }

    protected void setGpsData(String latitudeOid, String longitudeOid, String altitudeOid, DeviceData latitudeData, DeviceData longitudeData, DeviceData altitudeData) {
        try {
            String latitudeStr = snmp.findVarAsString(latitudeOid);
            latitudeStr = StringUtils.trimToNull(latitudeStr);
            if(latitudeStr != null) {
                // "N.. " removes an N, any two characters and a space, while "S.. " puts a minus
                // sign in their place, so "S12 3.5 degrees" becomes "-3.5 " and parses as -3.5.
                // Longitude uses E and W in the same way.
                latitudeStr = latitudeStr.replaceAll("N.. ", "");
                latitudeStr = latitudeStr.replaceAll("S.. ", "-");
                latitudeStr = latitudeStr.replaceAll("degrees?", "");
                double latitude = Double.parseDouble(latitudeStr);
                // Values within 0.0001 of zero are treated as no fix and leave the data unset.
                if (Math.abs(latitude) > 0.0001) {
                    device.setData(latitudeData, latitude);
                }
            }

            String longitudeStr = snmp.findVarAsString(longitudeOid);
            longitudeStr = StringUtils.trimToNull(longitudeStr);
            if(longitudeStr != null) {
                longitudeStr = longitudeStr.replaceAll("E.. ", "");
                longitudeStr = longitudeStr.replaceAll("W.. ", "-");
                longitudeStr = longitudeStr.replaceAll("degrees?", "");
                double longitude = Double.parseDouble(longitudeStr);
                if (Math.abs(longitude) > 0.0001) {
                    device.setData(longitudeData, longitude);
                }
            }

            // Altitude is optional, and a null OID skips it without a lookup.
            if(altitudeOid != null) {
                String altitudeStr = snmp.findVarAsString(altitudeOid);
                altitudeStr = StringUtils.trimToNull(altitudeStr);
                if (altitudeStr != null) {
                    // "ft?" removes an "f" or "ft", so "1234ft" becomes "1234".
                    altitudeStr = altitudeStr.replaceAll("ft?", "");
                    // The parsed altitude goes through discoveryContext.mean under a key made from
                    // the device MAC and the data key, and mround then rounds the result to a
                    // multiple of 25.
                    double gpsAltitude = discoveryContext.mean(deviceMacAddress + "_" + altitudeData, Double.valueOf(altitudeStr));
                    device.setData(altitudeData, DiscoveryContextFunctor.mround(gpsAltitude, 25));
                }
            }
        } catch(Exception e) {
            logger.debug("error parsing GPS data", e);
        }
    }

    // sort interfaces by MAC and Desc and return only interfaces with a unique MAC+Desc combination
    protected List<NetworkInterface> getInterfaces(List<NetworkInterface> networkInterfaces) {
        // Sorting by MAC, then description, then ifIndex puts duplicates next to each other with
        // the lowest ifIndex first, and getUniqueInterfaces keeps that one.
        List<NetworkInterface> interfaces =
            networkInterfaces.stream().filter(this::isValidInterface).
                sorted(compareMacAndDesc.thenComparing(i -> i.getDataAsInteger(CoreDeviceData.IF_INDEX))).
                collect(Collectors.toList());
        return getUniqueInterfaces(interfaces);
    }

    /**
     * This filter must run before sorting, because the natural-order comparators throw
     * NullPointerException on a null MAC, description or ifIndex.
     */
    private boolean isValidInterface(NetworkInterface networkInterface) {
        return networkInterface.getDataAsString(CoreDeviceData.MAC_ADDRESS) != null
                && networkInterface.getDataAsString(CoreDeviceData.DESCRIPTION) != null
                && networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX) != null;
    }

    /**
     * The same comparator drives both the sort and the duplicate check, so they agree on what
     * counts as a duplicate; ifIndex is deliberately left out of it.
     */
    private Comparator<NetworkInterface> compareMacAndDesc = Comparator.comparing((NetworkInterface i) -> i.getDataAsString(CoreDeviceData.MAC_ADDRESS)).
            thenComparing(i -> i.getDataAsString(CoreDeviceData.DESCRIPTION));

    /**
     * This relies on the input being sorted by compareMacAndDesc. For example, (aa,eth0,1),
     * (aa,eth0,7), (bb,eth0,2) keeps indexes 1 and 2, but unsorted input would keep duplicates
     * that are not adjacent.
     */
    private List<NetworkInterface> getUniqueInterfaces(List<NetworkInterface> networkInterfaces) {
        NetworkInterface prevInterface = null;
        List<NetworkInterface> interfaces = new ArrayList<>();
        for(NetworkInterface i : networkInterfaces) {
            if(prevInterface != null && compareMacAndDesc.compare(i, prevInterface) == 0) {
                continue;
            }

            interfaces.add(i);
            prevInterface = i;
        }

        return interfaces;
    }

    protected void setInterfaceStats() {
        // Both values are copied from the context unchanged, under keys that this class does not
        // fill.
        device.setData(CoreDeviceData.ENABLED_NETWORK_INTERFACES, snmpContext.get("adminUpCount"));
        device.setData(CoreDeviceData.ERRORS_RATE, snmpContext.get("totalErrorsRate"));
    }

    /**
     * Sends DeviceService a Device holding only the remote's id and PARENT, set to this device's
     * id. It returns false, and updates nothing, when no device has that IP address.
     */
    protected boolean setParent(String remoteIp) {
        Device remote = findRemote(remoteIp);
        if(remote == null) {
            logger.debug("unable to set parent: remote with IP address {} not found", remoteIp);
            return false;
        } else {
            Device d = new Device(remote.getId());
            d.setData(CoreDeviceData.PARENT, device.getId());
            deviceService.updateDevice(d);
            logger.debug("set parent for {} to {}", remote.getId(), device.getId());
            return true;
        }
    }

    /**
     * When several devices share the IP address, the first one that the service returns is used.
     */
    protected Device findRemote(String remoteIp) {
        DevicePredicate predicate = PredicateBuilder.isEqualTo(CoreDeviceData.IP_ADDRESS, remoteIp);
        List<Device> devices = StreamSupport.stream(deviceService.retrieveDevicesByPredicate(predicate).spliterator(), false)
            .collect(Collectors.toList());
        return !devices.isEmpty() ? devices.get(0) : null;
    }

    protected void discoverRemotes(SnmpService snmpService, String remoteOid) {
        // This local list hides the remotes field. Addresses are collected into a set, so repeats
        // are removed, and no discovery request is sent when none are found.
        List<SnmpVariable> remotes = snmp.findVars(remoteOid);
        Set<String> addresses = remotes.stream().map(SnmpVariable::toIpAddress).collect(Collectors.toSet());
        if(addresses.isEmpty()) {
            return;
        }

        SnmpAutoDiscoveryRequest request = new SnmpAutoDiscoveryRequest();
        request.setIpAddresses(addresses);
        snmpService.discoverDevices(request);
    }

    /**
     * Returns null rather than an empty list when the table has no rows, and any row for which the
     * builder returns null is left out.
     */
    protected List<DeviceObject> getSnmpTableData(String tblOid, SnmpDeviceObjectBuilder builder) {
        Set<String> tblIds = snmp.findIndexes(tblOid);
        if(tblIds == null || tblIds.isEmpty()) {
            return null;
        }

        return tblIds.stream().map(builder::build).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * A null scale returns the value as read, and any other scale multiplies it, so 1234.0 with
     * scale 0.1 gives 123.4.
     */
    protected Double parseNumber(String oid, Double scale) {
        Double d = snmp.findVarAsDouble(oid);
        if(d == null) {
            return null;
        }

        return scale != null ? d * scale : d;
    }

    protected Double parseNumberString(String oid, Double scale) {
        String s = snmp.findVarAsString(oid);
        if(StringUtils.isBlank(s)) {
            return null;
        }
        // Keeps only digits, '.' and '-', so "45.5 dBm" gives 45.5. A text with no number gives
        // null.
        s = s.replaceAll("[^\\d.-]", "");
        // Stripping can still leave text that is not a number, such as "10-20" from "10-20 dB",
        // and such text returns null here; the scale is applied only after a successful parse.
        if (!NumberUtils.isCreatable(s)) {
            return null;
        }

        Double d = Double.parseDouble(s);

        return scale != null ? d * scale : d;
    }
    
    /**
     * A value of 1 means true, any other integer means false, and a missing value gives null.
     */
    protected Boolean parseEnabled(String oid) {
    	Integer enabled = snmp.findVarAsInt(oid);
    	return enabled != null ? (enabled == 1) : null;
    }

    /**
     * Builds one DeviceObject from a table row index, or returns null to skip that row.
     */
    protected interface SnmpDeviceObjectBuilder {
        DeviceObject build(String index);
    }

}
