/*
 * Event carrying the four ids of a finished textbook package download. The constructor sets all of
 * them, and they stay public and mutable.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 课本资源包下载完成
 */
public class DownloadCompleteEvent {
    public int gradeId;
    public int volumeId;
    public int bookType;
    public int exerciseType;

    public DownloadCompleteEvent(int gradeId, int volumeId, int bookType, int exerciseType) {
        this.gradeId = gradeId;
        this.volumeId = volumeId;
        this.bookType = bookType;
        this.exerciseType = exerciseType;
    }
}
