// Stand-in for org.webrtc (WebRTC media engine, not served): the microphone source of an audio track.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
