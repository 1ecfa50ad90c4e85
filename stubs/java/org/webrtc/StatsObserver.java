// Stand-in for org.webrtc (WebRTC media engine, not served): receives the reports of PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
