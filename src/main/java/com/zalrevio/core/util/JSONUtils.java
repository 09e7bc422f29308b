/*
 * Flattens one level of a JSONObject into a new HashMap. Nested objects and arrays stay as JSON
 * values and are not converted.
 */
package com.zalrevio.core.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JSONUtils {

    /**
     * The top-level fields of json; null gives null.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // For a key whose JSON value is null, opt gives JSONObject.NULL, not Java null.
            map.put(key, json.opt(key));
        }
        return map;
    }
}
