/*
 * Defines four handle types, all processed by CommonNetworkInterfaceHandler, and fills their
 * property handler lists in a static block. The configuration lists collect type, speed, admin
 * status and LAN interface type. The performance lists add operational status, availability,
 * traffic and error rates, and utilization. The Cisco lists hold the same entries as the generic
 * ones, but in separate list objects.
 */
package com.e2e.stingray.snmp.networkinterface;

import java.util.Arrays;

public class CommonNetworkInterfaceHandleType extends AbstractNetworkInterfaceHandleType {
    public static final CommonNetworkInterfaceHandleType GENERIC_LAN_CONFIGURATION = new CommonNetworkInterfaceHandleType(CommonNetworkInterfaceHandler.class);
    public static final CommonNetworkInterfaceHandleType GENERIC_LAN_PERFORMANCE = new CommonNetworkInterfaceHandleType(CommonNetworkInterfaceHandler.class);
    public static final CommonNetworkInterfaceHandleType CISCO_CONFIGURATION = new CommonNetworkInterfaceHandleType(CommonNetworkInterfaceHandler.class);
    public static final CommonNetworkInterfaceHandleType CISCO_PERFORMANCE = new CommonNetworkInterfaceHandleType(CommonNetworkInterfaceHandler.class);

    /**
     * Package-private and declared only here, so it is added to the configuration lists of this
     * class alone.
     */
    static final NetworkInterfacePropertyHandler LAN_INTERFACE_TYPE = new LanInterfaceTypeHandler();

    static {
        // Runs after the constants above exist, because static initializers execute in declaration
        // order. Arrays.asList gives fixed-size lists, so add or remove on them throws.
        GENERIC_LAN_CONFIGURATION.propertyHandlers = Arrays.asList(
                IANA_TYPE,
                SPEED,
                ADMIN_STATUS,
                LAN_INTERFACE_TYPE);
        // AVAILABILITY comes after ADMIN_STATUS and OPER_STATUS, and IN_ERROR_TOTAL_RATE comes
        // after the three inbound rates it reads, so each follows the entries that store its
        // inputs.
        GENERIC_LAN_PERFORMANCE.propertyHandlers = Arrays.asList(
                ADMIN_STATUS,
                OPER_STATUS,
                AVAILABILITY,
                IN_OCTETS_RATE,
                OUT_OCTETS_RATE,
                IN_NUCAST_PKTS_RATE,
                OUT_NUCAST_PKTS_RATE,
                IN_ERRORS_RATE,
                OUT_ERRORS_RATE,
                IN_DISCARDS_RATE,
                OUT_DISCARDS_RATE,
                IN_UNKNOWN_PROTOS_RATE,
                IN_ERROR_TOTAL_RATE,
                OUT_ERROR_TOTAL_RATE,
                SPEED,
                UTILIZATION);
        CISCO_CONFIGURATION.propertyHandlers = Arrays.asList(
                IANA_TYPE,
                SPEED,
                ADMIN_STATUS,
                LAN_INTERFACE_TYPE);
        CISCO_PERFORMANCE.propertyHandlers = Arrays.asList(
                ADMIN_STATUS,
                OPER_STATUS,
                AVAILABILITY,
                IN_OCTETS_RATE,
                OUT_OCTETS_RATE,
                IN_NUCAST_PKTS_RATE,
                OUT_NUCAST_PKTS_RATE,
                IN_ERRORS_RATE,
                OUT_ERRORS_RATE,
                IN_DISCARDS_RATE,
                OUT_DISCARDS_RATE,
                IN_UNKNOWN_PROTOS_RATE,
                IN_ERROR_TOTAL_RATE,
                OUT_ERROR_TOTAL_RATE,
                SPEED,
                UTILIZATION);
    }

    public CommonNetworkInterfaceHandleType(Class<? extends NetworkInterfaceHandler> processHandler) {
        super(processHandler);
    }
}
