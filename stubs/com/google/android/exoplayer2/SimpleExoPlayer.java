// Stand-in for ExoPlayer 2 (r2.0-2.2 API, only what com.google.android.exoplayer.lib calls): a player that renders nothing here: it keeps
// its play/seek state, and preparing a source fails with an ExoPlaybackException told to the listeners.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int windowIndex;
    private long position;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void setMetadataOutput(MetadataRenderer.Output output) {
    }

    /**
     * Errors reach the listeners synchronously inside prepare, whereas ExoPlayer reports them
     * later on the application's looper.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        for (EventListener listener : listeners) {
            listener.onPlayerError(new ExoPlaybackException("ExoPlayer cannot play here"));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Always idle, unlike ExoPlayer, which moves through buffering, ready and ended.
     */
    public int getPlaybackState() {
        return STATE_IDLE;
    }

    public void seekToDefaultPosition() {
        position = 0;
    }

    public void seekToDefaultPosition(int windowIndex) {
        this.windowIndex = windowIndex;
        position = 0;
    }

    public void seekTo(int windowIndex, long position) {
        this.windowIndex = windowIndex;
        this.position = position;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public long getCurrentPosition() {
        return position;
    }

    /**
     * Always empty; ExoPlayer exposes the prepared source's timeline.
     */
    public Timeline getCurrentTimeline() {
        return Timeline.EMPTY;
    }

    public void release() {
        listeners.clear();
    }
}
