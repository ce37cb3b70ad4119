/*
 * Defines the contract a host uses to drive a video player fragment: abstract queries and commands
 * for playback time, play/pause, playback state, lock and full-screen, plus shared fields that a
 * subclass fills from its arguments. Hosts pass in listeners and an HTTP client through the
 * setters. A subclass reads these later, while building its views and media sources, so they must
 * be set before those steps run.
 */
package com.google.android.exoplayer.lib;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

import okhttp3.OkHttpClient;

/**
 * Base class for video player fragments.
 */
public abstract class AbsPlayerFragment extends Fragment {
    /**
     * Callbacks that a subclass raises on playback events. Each call is skipped when no listener
     * has been set.
     */
    public interface PlayerListener {
        void onError();
        void onPlaybackEnded();
        void onPlayPauseChanged(boolean playWhenReady);
        void onBufferingChanged(boolean isBuffering);
    }

    /**
     * Starts true and is cleared by a subclass once a playback error is reported.
     */
    protected boolean success = true;
    protected boolean autoPlay;
    protected String title;
    protected String thumbnail;
    protected Uri uri;
    protected View.OnClickListener fullScreenClickListener;
    protected View.OnClickListener navigationClickListener;
    protected OkHttpClient httpClient;
    protected PlayerListener playerListener;

    public boolean isSuccess() {
        return success;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Must be called before onViewCreated().
     *
     * @param navigationClickListener OnClickListener for navigation bar.
     */
    public void setNavigationOnClickListener(View.OnClickListener navigationClickListener) {
        this.navigationClickListener = navigationClickListener;
    }

    /**
     * ExoPlayerFragment reads this only in onViewCreated, so a call made after the view exists
     * does not reach the controller.
     */
    public void setFullScreenListener(View.OnClickListener listener) {
        this.fullScreenClickListener = listener;
    }

    /**
     * ExoPlayerFragment uses this client each time it builds a media source, so a client set
     * before preparation applies to every request.
     */
    public void setOkHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public abstract long getTime();
    public abstract void setPlayWhenReady(boolean autoPlay);
    public abstract boolean getPlayWhenReady();
    public abstract int getPlayBackState();
    public abstract boolean getVideoLocked();
    public abstract void changeScreenState(boolean isFullScreen);
    public abstract void setFullScreenViewVisibility(int visibility);
}
