/*
 * Callback for speech-synthesis playback, reporting progress percent and completion.
 */
package com.velvalix.booksdk.XunFei.callback;

/**
 * 语音合成回调
 */
public interface SynthesizeProgressListener {

    void setOnPlayFinishedListener();

    void setOnProgressListener(int percent);
}
