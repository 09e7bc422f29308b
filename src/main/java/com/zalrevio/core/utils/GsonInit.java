/*
 * Every JSON conversion goes through one Gson instance, which can be reused across calls and
 * threads.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;

/**
 * One shared Gson.
 */
public class GsonInit {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
