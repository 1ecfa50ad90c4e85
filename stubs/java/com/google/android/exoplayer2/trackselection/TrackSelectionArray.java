// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// The tracks selected for playback (a type of the listener's callback).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
