/*
 * Holds the state, percent and byte counts of one download run. The constructor fills a static
 * registry keyed by task id, where other code can look runs up. DownloadManager creates one record
 * per run and updates it as the state changes.
 */
package com.pelbelor.fep.aphone.download;

import com.pelbelor.fep.aphone.event.LoadStateEvent;

import java.util.HashMap;
import java.util.Map;

public class DownloadTask {
    private long taskId;
    private int percent;
    private LoadStateEvent.LoadState state;
    private long downloadedBytes;
    private long totalBytes;
    private static Map<Long,DownloadTask> tasksById = new HashMap<>(); 

    /**
     * Registering here means every new record replaces any earlier record that has the same id.
     */
    public DownloadTask(long taskId, int percent) {
        this.taskId = taskId;
        this.percent = percent;
        tasksById.put(taskId,this);
    }

    /**
     * An int id from DownloadManager widens to long and boxes to Long, so it matches the keys
     * stored by the constructor. Returns null when no record exists.
     */
    public static DownloadTask find(long id) {
        if (tasksById != null)
            return tasksById.get(id);
        else
            return null;
    }

    public static void clearAll() {
        if (tasksById != null)
            tasksById.clear();
    }

    public static void remove(long id) {
        if (tasksById != null)
            tasksById.remove(id);
    }

    public long getTaskId() {
        return taskId;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public LoadStateEvent.LoadState getState() {
        return state;
    }

    public void setState(LoadStateEvent.LoadState state) {
        this.state = state;
    }

    public void setProgressBytes(long downloadedBytes, long totalBytes) {
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
