/*
 * Builds a fresh description of the running snmp service on each call, tagged with this machine's
 * name and address.
 */
package com.e2e.stingray.core.service.service;

import com.e2e.stingray.core.data.model.service.CoreServiceData;
import com.e2e.stingray.core.data.model.service.InstalledService;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.enterprise.context.ApplicationScoped;

/**
 * The platform's services.
 */
@ApplicationScoped
public class ServiceService {

    /**
     * @return this service, with the host name and address of this machine
     */
    public InstalledService getInstalledService() {
        // The service name is the same "snmp" that SnmpService sets as the managed service of the
        // devices it adds.
        InstalledService service = new InstalledService("snmp");
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            service.setData(CoreServiceData.HOSTNAME, localHost.getHostName());
            service.setData(CoreServiceData.IP_ADDRESS, localHost.getHostAddress());
        } catch (UnknownHostException e) {
            // When the local host cannot be resolved, a fixed name and the loopback address are
            // used instead, so both data keys are always set.
            service.setData(CoreServiceData.HOSTNAME, "localhost");
            service.setData(CoreServiceData.IP_ADDRESS, InetAddress.getLoopbackAddress().getHostAddress());
        }
        return service;
    }
}
