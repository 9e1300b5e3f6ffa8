/*
 * Creates the NetworkInterfaceHandler subclass named by an InterfaceHandleType through reflection,
 * and returns null after printing the stack trace if construction fails.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

import java.lang.reflect.InvocationTargetException;

public class NetworkInterfaceHandlerFactory {

	public static NetworkInterfaceHandler getNetworkInterfaceHandlerInstance(final InterfaceHandleType interfaceHandleType, final Device device,
			final SnmpContext snmpContext) {

		NetworkInterfaceHandler processHandler = null;
		try {
			// The class needs a public constructor taking exactly InterfaceHandleType, Device and
			// SnmpContext, since getConstructor finds only public ones. An exception thrown inside
			// that constructor arrives wrapped as InvocationTargetException.
			processHandler = interfaceHandleType.getProcessHandler()
					.getConstructor(InterfaceHandleType.class, Device.class, SnmpContext.class)
					.newInstance(interfaceHandleType, device, snmpContext);
		} catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return processHandler;
	}
}
