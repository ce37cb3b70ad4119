/*
 * Holds the mutable state of one book download: its key, source URL, target path, progress
 * counters and the task running it. DownloadTask writes these public fields as it runs, and
 * DownloadManager finds entries by key.
 */
package com.velvalix.booksdk.downloader;

import com.velvalix.booksdk.bean.BookList;

public class DownloadInfo {
    public static final int STATE_NONE = 0;
    public static final int STATE_WAIT = 1;
    public static final int STATE_DOWNLOAD = 2;
    public static final int STATE_UNZIP = 3;
    public static final int STATE_SUCCESS = 4;
    public static final int STATE_ERROR = 5;
    public static final int STATE_ADD = 6;

    /**
     * Holds one of the STATE_ constants above and starts at STATE_NONE.
     */
    public int state = 0;
    public String key, url, name, filePath;
    public int progress;
    public long total, current, startTime;
    public float speed;
    public DownloadTask task;
    private BookList.Item item;

    /**
     * The key is the item's bookid, so two entries for the same book compare equal.
     */
    public DownloadInfo(BookList.Item item) {
        this.key = item.bookid;
        this.url = item.downloadurl;
        this.item = item;
    }

    public DownloadInfo(String key, String url) {
        this.key = key;
        this.url = url;
    }

    public BookList.Item getItem() {
        return item;
    }

    public void setItem(BookList.Item item) {
        this.item = item;
    }

    /**
     * 通过 key 判断是否相同(null直接返回false)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use only key, and a null key throws NullPointerException here.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        DownloadInfo that = (DownloadInfo) obj;
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "[" + key + ", state=" + state + "]";
    }
}
