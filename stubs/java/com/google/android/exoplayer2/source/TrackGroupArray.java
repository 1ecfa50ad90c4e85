// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// The track groups of a source (a type of the listener's callback).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
