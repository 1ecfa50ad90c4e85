// Stand-in for org.webrtc (WebRTC media engine, not served): a data channel (this engine opens none).
package org.webrtc;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
