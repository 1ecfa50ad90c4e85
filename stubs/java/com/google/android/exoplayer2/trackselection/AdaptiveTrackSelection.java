// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            // Only shown by toString; nothing adapts here.
            this.bandwidthMeter = bandwidthMeter;
        }

        @Override
        public String toString() {
            return "AdaptiveTrackSelection.Factory(" + bandwidthMeter + ")";
        }
    }
}
