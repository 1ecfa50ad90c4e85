// Stand-in for org.webrtc (WebRTC media engine, not served): callbacks of SDP creation and setting.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
