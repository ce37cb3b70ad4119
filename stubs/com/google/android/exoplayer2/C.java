// Stand-in for ExoPlayer 2 (r2.0-2.2 API, only what com.google.android.exoplayer.lib calls): the TIME_UNSET constant.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
