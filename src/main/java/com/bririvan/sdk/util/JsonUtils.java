/*
 * Converts JSON text into java.util maps and lists recursively. toMap walks an object's keys, and
 * convert turns nested objects and arrays into maps and lists while leaving other values as
 * org.json returns them. Callers always get a map, never null.
 */
package com.bririvan.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns JSON text into plain maps and lists.
 */
public class JsonUtils {
    /**
     * Objects become maps and arrays lists; text that is no JSON object gives an empty map.
     */
    public static Map<String, Object> parse(String text) {
        // Any exception while parsing, such as malformed text or a top-level array, yields a new
        // empty map.
        try {
            return toMap(new JSONObject(text));
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, convert(object.opt(key)));
        }
        return map;
    }

    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i)));
            }
            return list;
        }
        // JSON null becomes Java null. For example, {"url":null} reads as "" through
        // MapUtils.getString, the same as a missing url.
        return value == JSONObject.NULL ? null : value;
    }
}
