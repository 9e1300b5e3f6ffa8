/*
 * Base for device-model objects: an id plus a map of values keyed by DeviceData.getName(). Values
 * are stored as given and converted on read. getDataAs returns a value that is already of the
 * requested class unchanged and otherwise passes it to the shared configuration mapper, so
 * strings, numbers or maps can be read as the key's type. Every typed getter goes through
 * getDataAs.
 */
package com.e2e.stingray.core.data.model.device;

import com.e2e.stingray.core.service.configuration.ConfigurationService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object of the device model: its id and its data, kept by key name as they are stored and
 * read as the type each key asks for.
 */
public abstract class DeviceObject {

    private String id;
    /**
     * LinkedHashMap keeps keys in insertion order; getData() returns this same map, so callers can
     * change it directly.
     */
    private Map<String, Object> data = new LinkedHashMap<>();

    protected DeviceObject() {
    }

    protected DeviceObject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object getData(DeviceData key) {
        return data.get(key.getName());
    }

    /**
     * A null value removes the key.
     */
    public void setData(DeviceData key, Object value) {
        if (value == null) {
            data.remove(key.getName());
        } else {
            data.put(key.getName(), value);
        }
    }

    public <T> T getDataAs(DeviceData key, Class<T> type) {
        Object value = data.get(key.getName());
        // Example: an Integer 5 stored under PORT and read as Long is not a Long instance, so it
        // goes to the mapper and comes back as 5L; a missing key gives null.
        return value == null || type.isInstance(value) ? type.cast(value)
                : ConfigurationService.MAPPER.convertValue(value, type);
    }

    public String getDataAsString(DeviceData key) {
        return getDataAs(key, String.class);
    }

    public Boolean getDataAsBoolean(DeviceData key) {
        return getDataAs(key, Boolean.class);
    }

    public Integer getDataAsInteger(DeviceData key) {
        return getDataAs(key, Integer.class);
    }

    public Long getDataAsLong(DeviceData key) {
        return getDataAs(key, Long.class);
    }

    public Double getDataAsDouble(DeviceData key) {
        return getDataAs(key, Double.class);
    }

    /**
     * @return the value as the enum type of the key
     */
    @SuppressWarnings("unchecked")
    public <E extends Enum<E>> E getDataAsEnum(DeviceData key) {
        return (E) getDataAs(key, key.getType());
    }
}
