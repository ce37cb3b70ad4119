/*
 * A static logging facade over android.util.Log, switched on and off by one global debug flag.
 * Each message is prefixed with the file name and line number of the first caller outside Logger,
 * which is found by walking the current thread's stack. init sets the flag and the default tag
 * that every call shares. json pretty-prints object or array text and logs it at error level.
 */
package com.velvalix.booksdk.tool;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logger {
    /**
     * Starts as true, so messages are logged until init is called with false.
     */
    private static boolean sDebug = true;
    private static String sTag = "logger";
    private static final int JSON_INDENT = 2;

    public static void init(boolean debug, String tag) {
        sDebug = debug;
        sTag = tag;
    }

    public static void v(String msg) {
        v(null, msg);
    }

    /**
     * The level methods check sDebug before building the location prefix, so the stack walk costs
     * nothing when debugging is off.
     */
    public static void v(String tag, String msg) {
        if (sDebug) {
            Log.v(getFinalTag(tag), new LogText().getContent(msg));
        }
    }

    public static void d(String msg) {
        d(null, msg);
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(getFinalTag(tag), new LogText().getContent(msg));
        }
    }

    public static void i(String msg) {
        i(null, msg);
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            Log.i(getFinalTag(tag), new LogText().getContent(msg));
        }
    }

    public static void w(String msg) {
        w(null, msg);
    }

    public static void w(String tag, String msg) {
        if (sDebug) {
            Log.w(getFinalTag(tag), new LogText().getContent(msg));
        }
    }

    public static void e(String msg) {
        e(null, msg);
    }

    public static void e(String tag, String msg) {
        if (sDebug) {
            Log.e(getFinalTag(tag), new LogText().getContent(msg));
        }
    }

    public static void json(String msg) {
        json(null, msg);
    }

    public static void json(String tag, String msg) {
        if (sDebug) {
            // The tag is resolved before the call to e(), and e() checks the flag again and adds
            // the caller prefix to the pretty-printed text.
            e(getFinalTag(tag), getPrettyJson(msg));
        }
    }

    /**
     * Only text whose trimmed form starts with "{" or "[" is parsed, with two-space indentation.
     * Any other text, or a JSONException, produces the fallback message, which carries the trimmed
     * text.
     */
    private static String getPrettyJson(String src) {
        String dist = src;
        try {
            dist = src.trim();
            if (dist.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(dist);
                return jsonObject.toString(JSON_INDENT);
            } else if (dist.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(dist);
                return jsonArray.toString(JSON_INDENT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "Invalid Json, Please Check: " + dist;
    }


    private static String getFinalTag(String tag) {
        // A null or empty tag falls back to the tag set by init.
        return TextUtils.isEmpty(tag) ? sTag : tag;
    }

    private static class LogText {

        private String getContent(String msg) {
            StackTraceElement target = getTargetStackTraceElement();
            return "(" + target.getFileName() + ":" + target.getLineNumber() + ") " + msg;
        }

        /**
         * Walks the frames from the top. The first frame that follows a run of Logger frames is
         * the caller. For example, with the frames getTargetStackTraceElement, getContent,
         * Logger.d(tag,msg), Logger.d(msg), Caller.foo, the last frame is returned.
         */
        private StackTraceElement getTargetStackTraceElement() {
            StackTraceElement target = null;
            StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
            boolean shouldTrace = false;
            for (StackTraceElement stackTraceElement : stackTraces) {
                // This is an exact name match, so frames from the nested class (whose name ends in
                // "$LogText") do not count as Logger frames. Those frames sit above the Logger
                // frames and are passed over because shouldTrace is still false there.
                boolean isLogMethod = stackTraceElement.getClassName().equals(Logger.class.getName());
                if (shouldTrace && !isLogMethod) {
                    target = stackTraceElement;
                    break;
                }
                shouldTrace = isLogMethod;
            }
            return target;
        }

    }

}
