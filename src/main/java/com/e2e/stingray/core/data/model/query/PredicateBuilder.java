/*
 * Factory for device predicates that compare stored data.
 */
package com.e2e.stingray.core.data.model.query;

import com.e2e.stingray.core.data.model.device.DeviceData;

public class PredicateBuilder {

    /**
     * @return a predicate true for objects whose value for the key has the string form of value
     */
    public static DevicePredicate isEqualTo(DeviceData key, Object value) {
        // Both sides are compared as strings: the value 161 matches a stored Integer 161, which
        // the mapper reads back as "161".
        return object -> String.valueOf(value).equals(object.getDataAsString(key));
    }
}
