/*
 * Wraps one DownloadManager download in a task that reports to a listener. Construct it and call
 * startDownload. The EventBus handler then passes on progress and a final success, pause or
 * failure; after that it removes the registry entry and releases itself. cancelDownload pauses the
 * manager, which ends in onPause.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;

import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.event.LoadStateEvent;

import java.util.List;

import de.greenrobot.event.EventBus;

public class DownloadTask {

    private Context context;
    private int taskId;
    private DownloadListener listener;
    private List<ResourceFileEn> files;
    private boolean finished = false;
    private long lastEventTime;

    /**
     * Registers on EventBus immediately; an instance that never reaches a final state stays
     * registered until release is called.
     */
    public DownloadTask(int taskId, Context context, List<ResourceFileEn> mResourceList, DownloadListener listener) {
        this.taskId = taskId;
        this.context = context;
        this.files = mResourceList;
        this.listener = listener;
        EventBus.getDefault().register(this);
    }

    public void release() {
        EventBus.getDefault().unregister(this);
        files = null;
        listener = null;
        context = null;
    }

    public void startDownload() {
        listener.onPrepare();
        DownloadManager.getInstance(taskId).startDownload(files, context);
    }


    /**
     * Reads the state from the registry entry for taskId, not from the event. Each final state
     * removes the entry, notifies the listener once and unregisters. After that, startDownload
     * cannot be reused because listener and files are null.
     */
    public void onEventMainThread(LoadStateEvent event) {
        com.pelbelor.fep.aphone.download.DownloadTask downloadTask = com.pelbelor.fep.aphone.download.DownloadTask.find(taskId);
        if (downloadTask != null) {
            if (downloadTask.getState().equals(LoadStateEvent.LoadState.LOADING)) {
                listener.onProgress(downloadTask.getPercent());
            } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
                CommonUtils.showToastMessage(context, "下载资源失败，请检查您的网络");
                com.pelbelor.fep.aphone.download.DownloadTask.remove(taskId);
                listener.onFailure();
                release();
            } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.PAUSE)) {
                com.pelbelor.fep.aphone.download.DownloadTask.remove(taskId);
                listener.onPause();
                release();
            } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
                com.pelbelor.fep.aphone.download.DownloadTask.remove(taskId);
                listener.onSuccess();
                release();
            }
        }
    }


    /**
     * 取消整个任务的下载
     */
    public void cancelDownload() {
        // The pause returns as a PAUSE event, which reaches the listener as onPause.
        DownloadManager.getInstance(taskId).pause();
    }


    public interface DownloadListener {

        void onPrepare();

        void onProgress(int progress);

        void onSuccess();

        void onPause();

        void onFailure();

    }


}
