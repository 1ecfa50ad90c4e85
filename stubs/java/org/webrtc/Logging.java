// Stand-in for org.webrtc (WebRTC media engine, not served): the engine's log, written to logcat and to file sinks.
package org.webrtc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logging {
    public enum Severity { LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    static final List<CallSessionFileRotatingLogSink> sinks = new CopyOnWriteArrayList<CallSessionFileRotatingLogSink>();
    private static volatile boolean logThreads;
    private static volatile boolean logTimeStamps;
    private static volatile Severity debugOutputSeverity = Severity.LS_NONE;

    public static void enableLogThreads() {
        logThreads = true;
    }

    public static void enableLogTimeStamps() {
        logTimeStamps = true;
    }

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutputSeverity = severity;
    }

    static void log(Severity severity, String tag, String message) {
        StringBuilder line = new StringBuilder();
        if (logTimeStamps) line.append('[').append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date())).append("] ");
        if (logThreads) line.append('[').append(Thread.currentThread().getName()).append("] ");
        line.append(message);
        if (debugOutputSeverity != Severity.LS_NONE && severity.compareTo(debugOutputSeverity) >= 0) {
            int priority = severity == Severity.LS_ERROR ? android.util.Log.ERROR
                    : severity == Severity.LS_WARNING ? android.util.Log.WARN
                    : severity == Severity.LS_INFO ? android.util.Log.INFO : android.util.Log.VERBOSE;
            android.util.Log.println(priority, tag, line.toString());
        }
        for (CallSessionFileRotatingLogSink sink : sinks) sink.write(severity, tag + ": " + line);
    }
}
