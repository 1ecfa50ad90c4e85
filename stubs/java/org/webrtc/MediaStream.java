// Stand-in for org.webrtc (WebRTC media engine, not served): a labelled stream of audio tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public void dispose() {
        for (AudioTrack track : audioTracks) track.dispose();
        audioTracks.clear();
    }

    @Override
    public String toString() {
        // The real toString also appends ":V=" and the video track count.
        return "[" + label + ":A=" + audioTracks.size() + "]";
    }
}
