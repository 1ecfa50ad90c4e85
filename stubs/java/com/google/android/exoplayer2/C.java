// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// Shared constants.
package com.google.android.exoplayer2;

public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
