package com.e2e.stingray.core.data.model.device;

/**
 * The data keys of the device model and the types of their values.
 */
public enum CoreDeviceData implements DeviceData {
    IP_ADDRESS(String.class),
    MAC_ADDRESS(String.class),
    PROXY_IP_ADDRESS(String.class),
    BACKUP_DEVICE(String.class),
    IS_ACTIVE(Boolean.class),
    MODEL(String.class),
    ROLE(String.class);

    private final Class<?> type;

    CoreDeviceData(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return type;
    }
}
