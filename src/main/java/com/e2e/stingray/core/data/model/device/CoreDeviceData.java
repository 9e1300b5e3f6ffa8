package com.e2e.stingray.core.data.model.device;

public enum CoreDeviceData implements DeviceData {
    IP_ADDRESS
}
