// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// Chooses the tracks to play; the stand-in player plays the one audio stream of a file.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
