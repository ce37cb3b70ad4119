/*
 * Measures milliseconds since the object was created or since the last start, using the monotonic
 * elapsedRealtime clock so wall-clock changes don't affect it.
 */
package com.pelbelor.fep.aphone.util.abctime;

import android.os.SystemClock;

/**
 * 答题计时：从最近一次 start 起经过的毫秒数
 */
public class StopWatch {
    private long startTime = SystemClock.elapsedRealtime();

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public long getElapsedTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }
}
