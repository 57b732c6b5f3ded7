/*
 * True when the string is null or has no characters.
 */
package com.gg.reader.api.utils;

public class StringUtils {
    public static boolean isNullOfEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
