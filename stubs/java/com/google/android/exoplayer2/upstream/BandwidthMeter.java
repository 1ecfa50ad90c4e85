// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
