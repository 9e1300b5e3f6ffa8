/*
 * Treats a null list and an empty list alike.
 */
package com.e2e.stingray.common.util;

import java.util.List;

public class ListUtils {

    public static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
