/*
 * Base class for collectors, run with a schedule and its target devices.
 */
package com.e2e.stingray.core.data.model.collection;

import com.e2e.stingray.core.data.model.device.Device;

import java.util.List;

/**
 * Collects data from devices when its schedule runs.
 */
public abstract class Collector {

    public abstract void run(CollectionSchedule schedule, List<Device> devices);
}
