/*
 * Times one action at a time for debug logs. start records the action and the clock, and end logs
 * the time since the latest start. Every caller shares the one instance, so a second start before
 * end replaces the first.
 */
package io.sqlc;

import android.app.Activity;

import com.zalrevio.core.L;

/**
 * Logs which action ran, with which params, and how long it took.
 */
public class LogCatch {
    private static final String TAG = "LogCatch";
    private static final LogCatch INSTANCE = new LogCatch();

    private String action;
    private long startTime;

    public static LogCatch getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Activity activity, String action, String params) {
        this.action = action;
        this.startTime = System.currentTimeMillis();
        L.d(TAG, "start " + action + " params:" + params);
    }

    public synchronized void end(Activity activity) {
        L.d(TAG, "end " + action + " used time:" + (System.currentTimeMillis() - startTime) + "ms");
    }
}
