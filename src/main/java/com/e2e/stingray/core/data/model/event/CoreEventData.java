/*
 * Keys for the values carried on events, used as map keys in notifications.
 */
package com.e2e.stingray.core.data.model.event;

public enum CoreEventData implements EventData {
    MESSAGE, SUMMARY, SERVICE, RULE, OBJECT_IP, OBJECT_SERIAL, OBJECT_NAME, HOST_NAME, HOST_IP, URL, CLEARED
}
