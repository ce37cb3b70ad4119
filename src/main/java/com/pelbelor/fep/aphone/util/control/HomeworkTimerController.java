/*
 * Counts the seconds spent on a homework session and stores the count in app preferences, under a
 * key built from the homework id, the type and, for type 6, the index. The clock posts a
 * one-second message on an Android Handler, and that message posts itself again each time it runs.
 * start loads the stored count before ticking, while stop and resume pause and continue without
 * touching storage. save stops the clock and writes the count, and clearCache stops it and deletes
 * the entry. When no key was built, nothing is read or written, and start begins from zero.
 */
package com.pelbelor.fep.aphone.util.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelbelor.fep.aphone.util.AppPrefKeys;

import zhl.common.utils.Logger;

/**
 * 作业计时控制
 * 已用时长按缓存key保存, 功能 start, stop, resume, save, clearCache, getElapsedSeconds, release, reset;
 */
public class HomeworkTimerController {

    private static final String TAG = "HomeworkTimerController";

    private Context context;
    private int homeworkId;
    private int type;
    /**
     * Stays null for types other than 2, 3 and 6, and with the no-argument constructor, so the
     * timer then has no cache. Example: homeworkId 15, type 6, index 2 gives "15_6_2".
     */
    private String cacheKey;
    private int index; //仅类型6的缓存key使用
    private boolean running = false;
    private int elapsedSeconds;

    public HomeworkTimerController() {

    }

    public HomeworkTimerController(Context context, int homeworkId, int type) {
        this.context = context;
        this.homeworkId = homeworkId;
        this.type = type;
        buildCacheKey();
    }

    public HomeworkTimerController(Context context, int homeworkId, int type, int index) {
        this.context = context;
        this.homeworkId = homeworkId;
        this.type = type;
        this.index = index;
        buildCacheKey();
    }

    private void buildCacheKey() {
        switch (type) {
            case 2:
            case 3:
                cacheKey = homeworkId + "_" + type;
                break;
            case 6:
                cacheKey = homeworkId + "_" + type + "_" + index;
                break;
        }
    }

    /**
     * Each message with what 0 adds one second and posts itself again one second later, so one
     * pending message keeps the clock going and removing it stops the chain.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                elapsedSeconds++;
                Logger.log(TAG, elapsedSeconds + "");
                timerHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };


    public void start() {
        // Removing any pending tick first keeps a repeated start from running two chains that
        // would count twice per second.
        timerHandler.removeMessages(0);
        // Replaces the count in memory with the stored value, so start drops unsaved seconds,
        // unlike resume.
        restoreElapsed();
        timerHandler.sendEmptyMessageDelayed(0, 1000);
        running = true;
        Logger.log(TAG, "start");
    }

    public void stop() {
        if (running) {
            running = false;
            timerHandler.removeMessages(0);
            Logger.log(TAG, "stop");
        }
    }

    /**
     * Keeps elapsedSeconds as it is and only restarts ticking; the running check stops a second
     * chain from being posted.
     */
    public void resume() {
        if (!running) {
            timerHandler.sendEmptyMessageDelayed(0, 1000);
            running = true;
            Logger.log(TAG, "resume");
        }
    }

    private void restoreElapsed() {
        if (TextUtils.isEmpty(cacheKey)) {
            elapsedSeconds = 0;
        } else {
            elapsedSeconds = AppPrefKeys.getInt(context, cacheKey, 0);
        }

    }

    public void save() {
        if (!TextUtils.isEmpty(cacheKey)) {
            stop();
            AppPrefKeys.putInt(context, cacheKey, elapsedSeconds);
            Logger.log(TAG, "store");
        }
    }

    public void clearCache() {
        if (!TextUtils.isEmpty(cacheKey)) {
            stop();
            AppPrefKeys.remove(context, cacheKey);
            // Emptying the key after removal turns later save and clearCache calls into no-ops, so
            // the deleted entry is not written again.
            cacheKey = "";
            Logger.log(TAG, "clear cache");
        }
    }

    /**
     * @return 单位/秒;
     */
    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void release() {
        running = false;
        // Pending ticks are removed before the handler reference is dropped, so no queued message
        // can add to the count after release.
        timerHandler.removeMessages(0, null);
        timerHandler = null;
        context = null;
        Logger.log(TAG, "release");
    }

    public void reset() {
        stop();
        // Only the count in memory is zeroed; the stored value stays until save or clearCache.
        elapsedSeconds = 0;
        Logger.log(TAG, "reset");
    }
}
