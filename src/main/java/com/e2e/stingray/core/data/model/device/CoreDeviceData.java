/*
 * Enumerates the keys under which device and interface values are stored, each bound to the Java
 * class its value is expected to have. DeviceObject stores values under getName(), which here is
 * the constant's name, and typed reads convert to getType(). Renaming a constant therefore changes
 * the stored key, and changing a type changes how stored values are converted on read.
 */
package com.e2e.stingray.core.data.model.device;

import com.e2e.stingray.core.data.model.backup.DeviceBackupStatus;
import com.e2e.stingray.core.data.model.networkinterface.InterfaceAdminStatus;
import com.e2e.stingray.core.data.model.networkinterface.InterfaceOperStatus;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterfaceType;
import com.e2e.stingray.core.data.model.snmp.SnmpStatus;
import com.e2e.stingray.core.data.model.snmp.SnmpVersion;

import java.util.List;

/**
 * The data keys of the device model and the types of their values.
 */
public enum CoreDeviceData implements DeviceData {
    // device identity and access
    IP_ADDRESS(String.class),
    MAC_ADDRESS(String.class),
    PROXY_IP_ADDRESS(String.class),
    PORT(Integer.class),
    SNMP_CREDENTIAL(String.class),
    /**
     * A stored string such as "V2c" is not an instance of the enum, so getDataAsEnum passes it to
     * the shared mapper, which converts it to SnmpVersion.V2c by name.
     */
    SNMP_VERSION(SnmpVersion.class),
    SNMP_V1(Boolean.class),
    SNMP_V2(Boolean.class),
    SNMP_V3(Boolean.class),
    BACKUP_DEVICE(String.class),
    IS_ACTIVE(Boolean.class),
    IS_BACKUP(Boolean.class),
    PARENT(String.class),
    BACKUP_JOB(String.class),
    LAST_DEVICE_BACKUP_TIME(Long.class),
    LAST_DEVICE_BACKUP_STATUS(DeviceBackupStatus.class),
    // configuration
    NAME(String.class),
    DESCRIPTION(String.class),
    MODEL(String.class),
    MODEL_NUMBER(String.class),
    ROLE(String.class),
    DEVICE_LOCATION(String.class),
    DEVICE_CONTACT(String.class),
    FIRMWARE_VERSION(String.class),
    FIRMWARE_VERSION_IMAGE1(String.class),
    FIRMWARE_VERSION_IMAGE2(String.class),
    // state and performance
    SNMP_STATUS(SnmpStatus.class),
    REACHABLE_BY_ICMP(Boolean.class),
    REACHABLE_BY_SNMP(Boolean.class),
    DEVICE_STATUS(String.class),
    UPTIME(Long.class),
    CPU_AVG_BUSY(Double.class),
    MEM_POOL_FREE(Double.class),
    MEM_POOL_USED(Double.class),
    MEM_POOL_FREE_PERCENT(Double.class),
    MEM_POOL_USED_PERCENT(Double.class),
    /**
     * Typed as a raw List, so a read through getDataAs only checks that the value is some List;
     * its elements are neither checked nor converted.
     */
    NETWORK_INTERFACES(List.class),
    TOTAL_NETWORK_INTERFACES(Integer.class),
    ENABLED_NETWORK_INTERFACES(Integer.class),
    ERRORS_RATE(Double.class),
    // network interface data
    IF_INDEX(Integer.class),
    IF_TYPE(NetworkInterfaceType.class),
    IANA_TYPE(String.class),
    MTU(Integer.class),
    SPEED(Long.class),
    ADMIN_STATUS(InterfaceAdminStatus.class),
    OPER_STATUS(InterfaceOperStatus.class),
    AVAILABILITY(Double.class),
    UTILIZATION(Double.class),
    IN_OCTETS_RATE(Double.class),
    OUT_OCTETS_RATE(Double.class),
    IN_UCAST_PKTS_RATE(Double.class),
    OUT_UCAST_PKTS_RATE(Double.class),
    IN_NUCAST_PKTS_RATE(Double.class),
    OUT_NUCAST_PKTS_RATE(Double.class),
    IN_ERRORS_RATE(Double.class),
    OUT_ERRORS_RATE(Double.class),
    IN_DISCARDS_RATE(Double.class),
    OUT_DISCARDS_RATE(Double.class),
    IN_UNKNOWN_PROTOS_RATE(Double.class),
    IN_ERROR_TOTAL_RATE(Double.class),
    OUT_ERROR_TOTAL_RATE(Double.class);

    /**
     * The class a value under this key is read as; getDataAsEnum passes it straight to getDataAs,
     * so it must be an enum class for keys read that way.
     */
    private final Class<?> type;

    CoreDeviceData(Class<?> type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public Class<?> getType() {
        return type;
    }
}
