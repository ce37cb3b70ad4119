// Stand-in for ExoPlayer 2 (r2.0-2.2 API, only what com.google.android.exoplayer.lib calls): a media source.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
