/*
 * Lets enum constants act as event data keys through their built-in name().
 */
package com.e2e.stingray.core.data.model.event;

/**
 * A key of the data carried by an event.
 */
public interface EventData {

    String name();
}
