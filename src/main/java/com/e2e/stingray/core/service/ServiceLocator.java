/*
 * Gives static code access to the platform services. Every getter goes through lookup, which asks
 * CDI.current() for a container on each call. When a container runs, the bean comes from it, so
 * scopes and injection apply. When CDI.current() throws IllegalStateException, lookup creates one
 * instance per class with the no-arg constructor and keeps it in a static map for all later calls.
 */
package com.e2e.stingray.core.service;

import com.e2e.stingray.core.service.alert.AlertService;
import com.e2e.stingray.core.service.changemanagement.ChangeConfigService;
import com.e2e.stingray.core.service.changemanagement.ChangeRequestService;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.core.service.firmware.FirmwareManagementService;
import com.e2e.stingray.core.service.service.ServiceService;
import com.e2e.stingray.core.service.snmp.SnmpCollectionService;
import com.e2e.stingray.snmp.trap.SnmpTrapService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.inject.spi.CDI;

/**
 * Static access to the platform services: the container's beans while a CDI container runs,
 * otherwise (the console) one plain instance of each.
 */
public class ServiceLocator {

    /**
     * ConcurrentHashMap, so computeIfAbsent builds at most one instance per class even when
     * threads ask at the same time; instances are never removed.
     */
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static ConfigurationService getConfigurationService() {
        return lookup(ConfigurationService.class);
    }

    public static SnmpCollectionService getSnmpCollectionService() {
        return lookup(SnmpCollectionService.class);
    }

    public static DeviceService getDeviceService() {
        return lookup(DeviceService.class);
    }

    public static AlertService getAlertService() {
        return lookup(AlertService.class);
    }

    public static ServiceService getServiceService() {
        return lookup(ServiceService.class);
    }

    public static SnmpTrapService getSnmpTrapService() {
        return lookup(SnmpTrapService.class);
    }

    public static ChangeRequestService getChangeRequestService() {
        return lookup(ChangeRequestService.class);
    }

    public static FirmwareManagementService getFirmwareManagementService() {
        return lookup(FirmwareManagementService.class);
    }

    public static ChangeConfigService getChangeConfigService() {
        return lookup(ChangeConfigService.class);
    }

    static <T> T lookup(Class<T> type) {
        CDI<Object> container;
        try {
            // The container is looked up on every call rather than cached, so the choice follows
            // whether a container is running at that moment.
            container = CDI.current();
        } catch (IllegalStateException noContainer) {
            container = null;
        }
        if (container != null) {
            return container.select(type).get();
        }
        return type.cast(services.computeIfAbsent(type, t -> {
            try {
                // A failing constructor surfaces as an IllegalStateException naming the class;
                // computeIfAbsent stores nothing when the function throws, so the next lookup
                // tries again.
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + t.getName(), e);
            }
        }));
    }
}
