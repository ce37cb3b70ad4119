/*
 * Thin wrappers over android.util.Log. log and debug write at debug level, info at info level, and
 * e and error at error level, using either the given tag or the fixed tag "zhl". Every message
 * goes through String.valueOf, so a null message is logged as the text "null".
 */
package zhl.common.utils;

import android.util.Log;

/**
 * 日志
 */
public class Logger {

	private static final String TAG = "zhl";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
