// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// A failure while playing, e.g. a media source that can't be read.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /**
     * No type field or getSourceException() here, unlike ExoPlayer.
     */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
