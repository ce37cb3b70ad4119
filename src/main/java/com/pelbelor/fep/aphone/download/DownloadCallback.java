/*
 * Callbacks DownloadManager calls when a download batch succeeds or fails.
 */
package com.pelbelor.fep.aphone.download;

public interface DownloadCallback {
    void onFinished(); 
    void onFailed();
}
