/*
 * Replaces a secret with a constant marker so it can appear in text without its value or length.
 */
package com.e2e.stingray.common.util;

public class StringUtil {

    private static final String MASK = "<masked>";

    /**
     * @return a fixed mask that hides the value and its length; null stays null
     */
    public static String maskString(String value) {
        return value == null ? null : MASK;
    }
}
