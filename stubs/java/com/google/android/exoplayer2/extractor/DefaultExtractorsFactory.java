// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// The container formats are read by Android's own media framework in this stand-in.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    @Override
    public String toString() {
        return "DefaultExtractorsFactory";
    }
}
