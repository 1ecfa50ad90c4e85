// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// Where media bytes come from.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    /**
     * ExoPlayer's Factory gives a DataSource via createDataSource(); this one gives an
     * InputStream.
     */
    interface Factory {
        /** Opens the media at the URI for reading its bytes; throws when it can't be opened. */
        InputStream open(Uri uri) throws IOException;
    }
}
