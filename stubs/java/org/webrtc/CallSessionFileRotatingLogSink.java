// Stand-in for org.webrtc (WebRTC media engine, not served): writes the engine's log into a directory,
// in two files of half the given size each (the older one is replaced when the current one is full).
package org.webrtc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CallSessionFileRotatingLogSink {
    private final File directory;
    private final long maxFileSize;
    private final Logging.Severity severity;

    public CallSessionFileRotatingLogSink(String dirPath, int maxFileSize, Logging.Severity severity) {
        // A null dirPath fails here with NullPointerException, whereas the real constructor throws
        // IllegalArgumentException.
        this.directory = new File(dirPath);
        this.maxFileSize = maxFileSize / 2;
        this.severity = severity;
        directory.mkdirs();
        Logging.sinks.add(this);
    }

    public void dispose() {
        Logging.sinks.remove(this);
    }

    synchronized void write(Logging.Severity lineSeverity, String line) {
        if (lineSeverity.compareTo(severity) < 0) return;
        File current = new File(directory, "webrtc_log_0");
        if (current.length() + line.length() + 1 > maxFileSize) {
            File previous = new File(directory, "webrtc_log_1");
            previous.delete();
            current.renameTo(previous);
        }
        try (FileWriter writer = new FileWriter(current, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            android.util.Log.w("CallSessionFileRotatingLogSink", "Cannot write " + current, e);
        }
    }
}
