/*
 * Looks up one named entry of the firmware server list through the configuration service and
 * converts its JSON tree into a FirmwareServer.
 */
package com.e2e.stingray.core.service.firmware;

import com.e2e.stingray.core.data.model.firmware.FirmwareServer;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.configuration.ConfigurationService;

import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;

/**
 * The firmware servers, by name, from firmware-servers.json in the config dir.
 */
@ApplicationScoped
public class FirmwareManagementService {

    /**
     * @return the server, null when there is none of that name
     */
    public FirmwareServer retrieveFirmwareServer(String name) {
        try {
            // Read and conversion failures both reach the caller as an IllegalStateException
            // carrying the server name, so callers handle one unchecked type.
            return ConfigurationService.MAPPER.treeToValue(
                    ServiceLocator.getConfigurationService().retrieveNamedEntry("firmware-servers.json", name),
                    FirmwareServer.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read firmware server " + name, e);
        }
    }
}
