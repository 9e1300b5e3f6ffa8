package com.e2e.stingray.core.data.model.query;

import com.e2e.stingray.core.data.model.device.DeviceObject;

import java.util.function.Predicate;

/**
 * A condition on device objects.
 */
public interface DevicePredicate extends Predicate<DeviceObject> {
}
