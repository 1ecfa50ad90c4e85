// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// A source of media that the player reads when it is prepared.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * ExoPlayer's MediaSource instead has prepareSource, createPeriod and releaseSource.
 */
public interface MediaSource {
    /** Reads the source; returns its duration in ms, or C.TIME_UNSET when the media does not tell it. */
    long loadDurationMs() throws IOException;

    /** Tells the source's own listener that reading it failed. */
    void reportLoadError(IOException error);
}
