/*
 * Logs any uncaught exception, then passes it to the default handler that was in place when this
 * handler was created, so the earlier crash handling still runs.
 */
package com.pelbelor.fep.aphone.util.tinker;

import zhl.common.utils.Logger;

/**
 * 未捕获异常：记下日志后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Tinker.CrashHandler";

    /**
     * Read once when the object is created, so it holds whatever default handler existed before
     * this one was installed.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.log(TAG, "uncaught exception: " + ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
