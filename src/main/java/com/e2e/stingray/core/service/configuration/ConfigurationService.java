/*
 * Reads configurations and named entries from JSON files in a directory chosen by a system
 * property, using one shared ObjectMapper that other classes also use to convert stored values.
 * The directory is resolved on every call, so a change to the property takes effect at once, and
 * every read goes back to the file.
 */
package com.e2e.stingray.core.service.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;

/**
 * Configurations are JSON files named after their class in the config dir (system property
 * stingray.config, default "config"); a missing file gives the class's defaults.
 */
@ApplicationScoped
public class ConfigurationService {

    /** Reads and writes the stores field by field. */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public File getConfigDir() {
        return new File(System.getProperty("stingray.config", "config"));
    }

    /**
     * @return the entry of that name in the store file of the config dir, null when there is none
     */
    public JsonNode retrieveNamedEntry(String fileName, String name) {
        File file = new File(getConfigDir(), fileName);
        try {
            // A missing file gives null, and so does a file without that top-level field, since
            // JsonNode.get returns null for an absent name.
            return file.exists() ? MAPPER.readTree(file).get(name) : null;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public <T> T retrieveConfiguration(Class<T> type) {
        File file = new File(getConfigDir(), type.getSimpleName() + ".json");
        try {
            // Example: SnmpTrapConfiguration is read from config/SnmpTrapConfiguration.json by
            // default; without that file, a new instance from the no-arg constructor is returned
            // and nothing is written.
            return file.exists() ? MAPPER.readValue(file, type) : type.getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read configuration " + file, e);
        }
    }
}
