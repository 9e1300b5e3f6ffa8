/*
 * Pairs a handler class with the ordered property handlers it applies.
 */
package com.e2e.stingray.snmp.networkinterface;

import java.util.List;

public interface InterfaceHandleType {
    Class<? extends NetworkInterfaceHandler> getProcessHandler();

    List<NetworkInterfacePropertyHandler> getPropertyHandlers();
}
