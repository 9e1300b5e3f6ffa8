/*
 * Base for interface handle types, each pairing one NetworkInterfaceHandler class with an ordered
 * list of property handlers that fill in a NetworkInterface's data. The constructor records only
 * the handler class. propertyHandlers stays null until a subclass assigns it, as
 * CommonNetworkInterfaceHandleType does in its static block. The shared constants give one
 * instance per property step, reused by every list that names it.
 */
package com.e2e.stingray.snmp.networkinterface;

import java.util.List;

public abstract class AbstractNetworkInterfaceHandleType implements InterfaceHandleType {
    /**
     * Each constant is created once when this class initializes, and the same object appears in
     * every list that includes it. Any state a handler keeps is therefore shared across all types
     * and interfaces.
     */
    public static final NetworkInterfacePropertyHandler ADMIN_STATUS = new AdminStatusHandler();
    public static final NetworkInterfacePropertyHandler AVAILABILITY = new AvailabilityHandler();
    public static final NetworkInterfacePropertyHandler IANA_TYPE = new IanaTypeHandler();
    public static final NetworkInterfacePropertyHandler IF_INDEX = new IfIndexHandler();
    public static final NetworkInterfacePropertyHandler IN_DISCARDS_RATE = new InDiscardsRateHandler();
    public static final NetworkInterfacePropertyHandler IN_ERRORS_RATE = new InErrorsRateHandler();
    public static final NetworkInterfacePropertyHandler IN_ERROR_TOTAL_RATE = new InErrorTotalRateHandler();
    public static final NetworkInterfacePropertyHandler IN_NUCAST_PKTS_RATE = new InNUcastPktsRateHandler();
    public static final NetworkInterfacePropertyHandler IN_OCTETS_RATE = new InOctetsRateHandler();
    public static final NetworkInterfacePropertyHandler IN_UCAST_PKTS_RATE = new InUcastPktsRateHandler();
    public static final NetworkInterfacePropertyHandler IN_UNKNOWN_PROTOS_RATE = new InUnknownProtosRateHandler();
    public static final NetworkInterfacePropertyHandler IS_BACKUP = new IsBackupHandler();
    public static final NetworkInterfacePropertyHandler MTU = new MtuHandler();
    public static final NetworkInterfacePropertyHandler OPER_STATUS = new OperStatusHandler();
    public static final NetworkInterfacePropertyHandler OUT_DISCARDS_RATE = new OutDiscardsRateHandler();
    public static final NetworkInterfacePropertyHandler OUT_ERRORS_RATE = new OutErrorsRateHandler();
    public static final NetworkInterfacePropertyHandler OUT_ERROR_TOTAL_RATE = new OutErrorTotalRateHandler();
    public static final NetworkInterfacePropertyHandler OUT_NUCAST_PKTS_RATE = new OutNUcastPktsRateHandler();
    public static final NetworkInterfacePropertyHandler OUT_OCTETS_RATE = new OutOctetsRateHandler();
    public static final NetworkInterfacePropertyHandler OUT_UCAST_PKTS_RATE = new OutUcastPktsRateHandler();
    public static final NetworkInterfacePropertyHandler SPEED = new SpeedHandler();
    public static final NetworkInterfacePropertyHandler UTILIZATION = new UtilizationHandler();

    public AbstractNetworkInterfaceHandleType(Class<? extends NetworkInterfaceHandler> processHandler) {
        this.processHandler = processHandler;
    }

    /**
     * Holds a class, not an instance; getProcessHandler hands this class to callers unchanged.
     */
    protected Class<? extends NetworkInterfaceHandler> processHandler;
    /**
     * Order matters, because some handlers read values that earlier entries store.
     * getPropertyHandlers returns this field as is, so a null here reaches callers.
     */
    protected List<NetworkInterfacePropertyHandler> propertyHandlers;

    @Override
    public Class<? extends NetworkInterfaceHandler> getProcessHandler() {
        return processHandler;
    }

    @Override
    public List<NetworkInterfacePropertyHandler> getPropertyHandlers() {
        return propertyHandlers;
    }
}
