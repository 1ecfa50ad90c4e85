// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// A media file at a URI (file, content or http), opened through the data source factory; its duration
// is read from the header of a WAV file.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        // Used only by toString; only a WAV header is read here, whatever the factory.
        this.extractorsFactory = extractorsFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public long loadDurationMs() throws IOException {
        try (DataInputStream in = new DataInputStream(dataSourceFactory.open(uri))) {
            return wavDurationMs(in);
        }
    }

    /**
     * The duration a WAV (RIFF) file's header tells: the size of its "data" chunk over the byte rate
     * of its "fmt " chunk. C.TIME_UNSET for another format.
     */
    private static long wavDurationMs(DataInputStream in) throws IOException {
        byte[] chunk = new byte[12];
        try {
            in.readFully(chunk);
            if (!"RIFF".equals(new String(chunk, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(chunk, 8, 4, "US-ASCII"))) {
                return C.TIME_UNSET;
            }
            long byteRate = 0;
            while (true) {
                in.readFully(chunk, 0, 8);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if (id.equals("data")) {
                    return byteRate > 0 ? size * 1000 / byteRate : C.TIME_UNSET;
                }
                byte[] body = new byte[(int) (size + (size & 1))]; // chunks are padded to an even size
                in.readFully(body);
                if (id.equals("fmt ") && size >= 12) {
                    byteRate = ByteBuffer.wrap(body, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                }
            }
        } catch (EOFException e) {
            return C.TIME_UNSET;
        }
    }

    @Override
    public void reportLoadError(final IOException error) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onLoadError(error));
        }
    }

    @Override
    public String toString() {
        return "ExtractorMediaSource(" + uri + ", " + extractorsFactory + ")";
    }
}
