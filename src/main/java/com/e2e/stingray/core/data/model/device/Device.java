package com.e2e.stingray.core.data.model.device;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A managed device: its id and its data by key name.
 */
public class Device {

    private String id;
    private Map<String, Object> data = new LinkedHashMap<>();

    public Device() {
    }

    public Device(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(DeviceData key, Object value) {
        data.put(key.name(), value);
    }
}
