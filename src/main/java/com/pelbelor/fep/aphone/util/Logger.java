/*
 * Static wrappers over android.util.Log, one per level, each logging only when that level's flag
 * is set; debugTag and errorTag use the fixed tag TAG_H instead of a caller tag.
 */
package com.pelbelor.fep.aphone.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "TAG_H";

    /**
     * Nothing in this class changes these private flags, so every level is always logged.
     */
    private static boolean verboseEnabled = true;
    private static boolean debugEnabled = true;
    private static boolean infoEnabled = true;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;

    public static void verbose(String tag, String msg) {
        if (verboseEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void debugTag(String msg) {
        if (debugEnabled) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (infoEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (warnEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (errorEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void errorTag(String msg) {
        if (errorEnabled) {
            Log.e(TAG, msg);
        }
    }
}
