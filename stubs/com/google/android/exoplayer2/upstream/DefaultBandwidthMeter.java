// Stand-in for ExoPlayer 2 (r2.0-2.2 API, only what com.google.android.exoplayer.lib calls): the bandwidth meter.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
