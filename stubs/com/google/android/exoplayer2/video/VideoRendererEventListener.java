// Stand-in for ExoPlayer 2 (r2.0-2.2 API, only what com.google.android.exoplayer.lib calls): the video renderer's debug listener.
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {
}
