/*
 * Both checks treat null exactly like the empty string, and isNotEmpty is their negation.
 */
package com.tellalin.util;

/**
 * Null-safe checks for text values.
 */
public class StringHelper {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
