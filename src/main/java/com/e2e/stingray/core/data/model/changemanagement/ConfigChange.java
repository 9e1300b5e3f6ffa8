/*
 * Pairs a configured data name with the value to set.
 */
package com.e2e.stingray.core.data.model.changemanagement;

/**
 * One change to apply: the name of the configured data and its new value.
 */
public class ConfigChange {

    private String data;
    private String value;

    /**
     * The no-argument form leaves both fields null.
     */
    public ConfigChange() {
    }

    public ConfigChange(String data, String value) {
        this.data = data;
        this.value = value;
    }

    public String getData() {
        return data;
    }

    public String getValue() {
        return value;
    }
}
