// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// The media's timeline: here one period whose duration is known or C.TIME_UNSET.
package com.google.android.exoplayer2;

/**
 * ExoPlayer's Timeline is abstract, with windows and periods; here it holds one duration.
 */
public final class Timeline {
    private final long durationMs;

    Timeline(long durationMs) {
        this.durationMs = durationMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    @Override
    public String toString() {
        return "Timeline(durationMs=" + (durationMs == C.TIME_UNSET ? "unset" : String.valueOf(durationMs)) + ")";
    }
}
