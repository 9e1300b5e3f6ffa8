/*
 * Loads a named change config from the JSON store through ConfigurationService, then maps it with
 * the shared mapper to the class named in its "_class" field. An unknown name gives
 * IllegalArgumentException; an unreadable file, unknown class or bad content gives
 * IllegalStateException.
 */
package com.e2e.stingray.core.service.changemanagement;

import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;

/**
 * Named change configs, read from change-configs.json in the config dir: an object whose fields
 * are the names, each config typed by its "_class".
 */
@ApplicationScoped
public class ChangeConfigService {

    @SuppressWarnings("unchecked")
    public <T> T retrieveChangeConfig(String name) {
        JsonNode config = ServiceLocator.getConfigurationService().retrieveNamedEntry("change-configs.json", name);
        if (config == null) {
            throw new IllegalArgumentException("No change config named " + name);
        }
        try {
            // "_class" is taken out of the node before mapping so that it is not read as a
            // property of the target; the node comes from a fresh read of the file, so the store
            // itself is not changed.
            Class<?> type = Class.forName(((ObjectNode) config).remove("_class").asText());
            return (T) ConfigurationService.MAPPER.treeToValue(config, type);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read change config " + name, e);
        }
    }
}
