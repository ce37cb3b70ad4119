// Stand-in for ExoPlayer 2 (r2.0-2.2 API, only what com.google.android.exoplayer.lib calls): the metadata renderer's output.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {
    public interface Output {
    }
}
