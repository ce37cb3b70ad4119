/*
 * Event carrying the DownloadInfo whose state changed, held in a final field.
 */
package com.velvalix.booksdk.event;

import com.velvalix.booksdk.downloader.DownloadInfo;

/**
 * 教材下载状态变化
 */
public class DownloadEvent {
    public final DownloadInfo info;

    public DownloadEvent(DownloadInfo info) {
        this.info = info;
    }
}
