/*
 * Looks up an enum constant by the string form of its getValue() result, falling back to matching
 * the constant name when the enum declares no public getValue.
 */
package com.e2e.stingray.common.util;

import java.lang.reflect.Method;

public class EnumUtils {

    /**
     * Finds the constant whose value (its getValue(), or its name when it has none) has the given
     * string form.
     *
     * @return the constant, or null when none matches
     */
    public static <E extends Enum<E>> E getEnumWithValue(Class<E> enumType, String value) {
        try {
            Method getValue = enumType.getMethod("getValue");
            for (E constant : enumType.getEnumConstants()) {
                // String.valueOf turns a null getValue() into "null". The comparison is exact and
                // case-sensitive.
                if (String.valueOf(getValue.invoke(constant)).equals(value)) {
                    return constant;
                }
            }
            return null;
        } catch (NoSuchMethodException e) {
            // The name lookup returns null for an unknown or null name instead of throwing.
            return org.apache.commons.lang3.EnumUtils.getEnum(enumType, value);
        } catch (ReflectiveOperationException e) {
            // Access and invocation failures of getValue surface as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
