// Stand-in for ExoPlayer 2 (r2.0-2.2 API, only what com.google.android.exoplayer.lib calls): a playback failure.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
