// Stand-in for org.webrtc (WebRTC media engine, not served): a media track that can be enabled or disabled.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled && !disposed;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) return false;
        enabled = enable;
        Logging.log(Logging.Severity.LS_INFO, "MediaStreamTrack", id + (enable ? " enabled" : " disabled"));
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
