/*
 * Keeps the process-wide list of book downloads and runs each download on one background thread.
 * startDownload registers or reuses the DownloadInfo for a bookid, posts a STATE_ADD event and
 * starts a DownloadTask. cancel and remove stop that task, and the task itself calls
 * removeFromList after a successful download. Because the executor is single-threaded, queued
 * downloads run one after another in submission order.
 */
package com.velvalix.booksdk.downloader;

import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.event.DownloadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;

public class DownloadManager {
    private ExecutorService executor;
    private final List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
    private static DownloadManager instance;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null)
                    instance = new DownloadManager();
            }
        }
        return instance;
    }

    private DownloadManager() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Searches the list in order by key and returns null when no entry matches.
     */
    public DownloadInfo getDownloadInfo(String key) {
        for (DownloadInfo info : downloads)
            if (info.key.equals(key))
                return info;
        return null;
    }

    public void startDownload(BookList.Item item, String filePath) {
        DownloadInfo info = getDownloadInfo(item.bookid);
        if (info == null) {
            info = new DownloadInfo(item);
            info.filePath = filePath;
            info.name = item.bookname;
            downloads.add(info);
        }

        // A non-null task means the download is queued or running, so a repeat call for the same
        // book does nothing. The task clears this field when it finishes or is cancelled.
        if (info.task == null) {
            info.state = DownloadInfo.STATE_ADD;
            EventBus.getDefault().post(new DownloadEvent(info));
            info.task = new DownloadTask(info);
            info.task.executeOnExecutor(executor);
        }
    }

    public void cancel(String key) {
        DownloadInfo info = getDownloadInfo(key);
        if (info != null && info.task != null)
            info.task.cancel(true);
    }

    /**
     * Unlike cancel, this also drops the entry from the list, so its progress state is forgotten.
     */
    public void remove(String key) {
        DownloadInfo info = getDownloadInfo(key);
        if (info != null) {
            if (info.task != null)
                info.task.cancelDownload();
            downloads.remove(info);
        }
    }

    void removeFromList(DownloadInfo info) {
        downloads.remove(info);
    }
}
