/*
 * Static pass-throughs to android.util.Log at debug, info and error level, so callers log with a
 * tag and a message, plus an optional throwable for errors.
 */
package com.zalrevio.core;

import android.util.Log;

/**
 * Log helper writing through android.util.Log.
 */
public class L {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
