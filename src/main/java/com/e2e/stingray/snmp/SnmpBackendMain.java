/*
 * Boots the CDI container and brings the SNMP back end up in a fixed order: eager creation of
 * beans marked @Initializer, then loading of the SNMP devices, then the trap listener with
 * SnmpTrapAlertHandler as its handler. start is shared with SnmpBackendExample, and an observer
 * stops the listener as the application context is destroyed.
 */
package com.e2e.stingray.snmp;

import com.e2e.stingray.common.cdi.Initializer;
import com.e2e.stingray.core.service.snmp.SnmpTrapAlertHandler;
import com.e2e.stingray.snmp.service.SnmpDeviceService;
import com.e2e.stingray.snmp.trap.SnmpTrapListener;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.BeforeDestroyed;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the SNMP back end in a CDI container and runs until the process is stopped; the
 * container's shutdown hook closes it.
 */
public class SnmpBackendMain {

    private static final Logger logger = LoggerFactory.getLogger(SnmpBackendMain.class);

    public static void main(String[] args) throws InterruptedException {
        start();
        // Joining the current thread waits on itself, so main blocks until the thread is
        // interrupted.
        Thread.currentThread().join();
    }

    /**
     * Boots the container, instantiates the @Initializer beans, loads the SNMP devices and starts
     * the trap listener.
     */
    public static WeldContainer start() {
        WeldContainer container = new Weld().initialize();
        BeanManager beanManager = container.getBeanManager();
        // Beans of every qualifier are checked, and only an annotation on the bean class itself
        // counts.
        for (Bean<?> bean : beanManager.getBeans(Object.class, Any.Literal.INSTANCE)) {
            if (bean.getBeanClass().isAnnotationPresent(Initializer.class)) {
                // Calling the proxy creates the bean, which runs its @PostConstruct.
                beanManager.getReference(bean, Object.class, beanManager.createCreationalContext(bean)).toString();
            }
        }
        SnmpDeviceService snmpDeviceService = container.select(SnmpDeviceService.class).get();
        // Devices are loaded before the listener starts, so the first traps can already be matched
        // to devices.
        snmpDeviceService.loadDevices();
        SnmpTrapListener trapListener = container.select(SnmpTrapListener.class).get();
        // The handler is taken from the container, so its injected services are in place.
        trapListener.start(container.select(SnmpTrapAlertHandler.class).get());
        logger.info("SNMP back end started with {} SNMP devices", snmpDeviceService.getAuthorizedDevices().size());
        return container;
    }

    /**
     * Stops the trap listener when the container shuts down.
     */
    void stopTrapListener(@Observes @BeforeDestroyed(ApplicationScoped.class) Object event, SnmpTrapListener trapListener) {
        trapListener.stop();
    }
}
