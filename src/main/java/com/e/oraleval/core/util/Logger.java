/*
 * Wraps android.util.Log so that debug and info lines are written only after setDebug(true), while
 * warnings and errors are written whatever the setting.
 */
package com.e.oraleval.core.util;

import android.util.Log;

/**
 * The SDK's log: debug and info lines only when the config asks for them.
 */
public class Logger {
    /**
     * Static, so one call to setDebug switches debug and info output for every caller in the
     * process; it is false until then.
     */
    private static boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static class AppLog {

        public static String getVersion() {
            return "3.6.31";
        }

        /**
         * Both debug and info check the flag on each call, so a setDebug call takes effect for the
         * next line logged.
         */
        public static void debug(String tag, String msg) {
            if (debug) Log.d(tag, msg);
        }

        public static void info(String tag, String msg) {
            if (debug) Log.i(tag, msg);
        }

        public static void warn(String tag, String msg) {
            Log.w(tag, msg);
        }

        public static void warn(String tag, String msg, Throwable t) {
            Log.w(tag, msg, t);
        }

        public static void error(String tag, String msg) {
            Log.e(tag, msg);
        }

        public static void error(String tag, String msg, Throwable t) {
            Log.e(tag, msg, t);
        }
    }
}
