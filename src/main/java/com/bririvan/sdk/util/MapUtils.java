package com.bririvan.sdk.util;

import java.util.Map;

/**
 * Typed reads from a payload map; an absent or null value gives "" or 0.
 */
public class MapUtils {
    public static String getString(Map map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Takes a number or a numeric string.
     */
    public static long getLong(Map map, String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Spaces around a number are dropped: " 42 " gives 42; other text throws
        // NumberFormatException.
        return value == null ? 0L : Long.parseLong(value.toString().trim());
    }

    public static int getInt(Map map, String key) {
        // The cast wraps values outside int range: 4294967297 gives 1.
        return (int) getLong(map, key);
    }
}
