/*
 * Declares the playback control contract for audio, together with its callback interfaces and
 * state enum. Callers drive playback through these methods and read progress through getState,
 * getDuration and getCurrentPosition.
 */
package com.pelbelor.fep.aphone.util.player;

/**
 * 音频播放控制（util.MediaPlayerController 实现），以及它的回调和状态
 */
public interface PlaybackController {

    /**
     * One listener for start, pause, stop and completion events across all plays.
     */
    void setListener(PlaybackListener listener);

    void release();

    void pause();

    void resume();

    void stop();

    /**
     * Each play call takes its own completion callback, separate from the listener set through
     * setListener.
     */
    void playFile(String url, PlayCompleteListener completeListener);

    void playFileWithDuration(String url, int duration, PlayCompleteListener completeListener);

    void setupErrorListener();

    void playStream(String streamUrl, PlayCompleteListener completeListener, int duration);

    void replay();

    void reset();

    int getDuration();

    boolean isActive();

    PlaybackState getState();

    int getCurrentPosition();

    void seekTo(int msec);

    void setVolume(float volume);

    /** 播放过程的回调 */
    interface PlaybackListener {
        void onStart();

        void onPause();

        void onStop();

        void onComplete();
    }

    /** 一次播放结束 */
    interface PlayCompleteListener {
        void onComplete();
    }

    enum PlaybackState {
        MEDIA_IDE, MEDIA_PREPARED, MEDIA_STARTED, MEDIA_PAUSED, MEDIA_STOPED, MEDIA_FINISHED
    }
}
