/*
 * Stand-in for the host framework: the log, on android.util.Log. Levels, from most to least
 * talkative: VERBOSE logs all, INFO drops d, PROCESS keeps only p (key flow events), w and e.
 * The level starts at VERBOSE except in production (debug mode 13), where it starts at PROCESS.
 */
package com.huawei.w3.mobile.core.utility;

import android.util.Log;

public class LogTools {

    public enum DebugLevel {
        VERBOSE, INFO, PROCESS;

        public boolean isSameOrLessThan(DebugLevel other) {
            return ordinal() <= other.ordinal();
        }
    }

    private static final String DEFAULT_TAG = "W3M";

    private static volatile DebugLevel level;

    public static DebugLevel getDebugLevel() {
        if (level == null) {
            level = Commons.getDebugMode() == 13 ? DebugLevel.PROCESS : DebugLevel.VERBOSE;
        }
        return level;
    }

    public static void setDebugLevel(DebugLevel debugLevel) {
        level = debugLevel;
    }

    private static boolean on(DebugLevel messageLevel) {
        return getDebugLevel().isSameOrLessThan(messageLevel);
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (on(DebugLevel.VERBOSE)) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, Throwable tr) {
        d(tag, "", tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (on(DebugLevel.VERBOSE)) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (on(DebugLevel.INFO)) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    /** A key step of the flow; logged at every level. */
    public static void p(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(Throwable tr) {
        e(DEFAULT_TAG, "", tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable tr) {
        e(tag, "", tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
