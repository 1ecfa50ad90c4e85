// Stand-in for org.webrtc (WebRTC media engine, not served): an audio-only peer connection. It builds its
// own SDP for offers and answers, gathers host candidates on the device's interfaces once its local
// description is set, and moves the signaling and ICE states on its factory's signaling thread; once both
// descriptions are set and gathering is complete it reports the connection as checking, connected and
// completed. It carries no media.
package org.webrtc;

import android.util.Base64;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onIceConnectionReceivingChange(boolean receiving) {
        }

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final String[] CODECS = {"111 opus/48000/2", "103 ISAC/16000", "9 G722/8000", "0 PCMU/8000", "8 PCMA/8000", "126 telephone-event/8000"};
    private static final SecureRandom random = new SecureRandom();

    private final PeerConnectionFactory factory;
    private final RTCConfiguration configuration;
    private final MediaConstraints constraints;
    private final Observer observer;
    private final List<MediaStream> localStreams = Collections.synchronizedList(new ArrayList<MediaStream>());
    private final List<IceCandidate> remoteCandidates = Collections.synchronizedList(new ArrayList<IceCandidate>());
    private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private final long ssrc = random.nextInt() & 0xffffffffL;
    private final String iceUfrag = token(3);
    private final String icePwd = token(18);
    private final byte[] certificate = new byte[32];
    private int sessionVersion = 2;
    private String mid = "audio";
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean closed;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private IceConnectionState connectionState = IceConnectionState.NEW;
    private MediaStream remoteStream;
    private long connectedAt;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, MediaConstraints constraints, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.constraints = constraints;
        this.observer = observer;
        random.nextBytes(certificate);
        log("created with ice servers " + configuration.iceServers);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        post(new Runnable() {
            public void run() {
                observer.onRenegotiationNeeded();
            }
        });
        return true;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints offerConstraints) {
        post(new Runnable() {
            public void run() {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(null, offerConstraints)));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints answerConstraints) {
        post(new Runnable() {
            public void run() {
                SessionDescription offer = remoteDescription;
                if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer, signaling state " + signalingState);
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(offer.description, answerConstraints)));
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                SignalingState next = nextSignalingState(sdp.type, true);
                if (next == null) {
                    sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: called in wrong state: " + signalingState);
                    return;
                }
                localDescription = sdp;
                changeSignalingState(next);
                sdpObserver.onSetSuccess();
                if (gatheringState == IceGatheringState.NEW) gatherCandidates();
                checkConnectivity();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                SignalingState next = nextSignalingState(sdp.type, false);
                if (next == null) {
                    sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: called in wrong state: " + signalingState);
                    return;
                }
                remoteDescription = sdp;
                changeSignalingState(next);
                String remoteMid = attribute(sdp.description, "a=mid:");
                if (remoteMid != null) mid = remoteMid;
                for (String line : sdp.description.split("\r?\n")) {
                    if (line.startsWith("a=candidate:")) remoteCandidates.add(new IceCandidate(mid, 0, line.substring(2)));
                }
                String direction = direction(sdp.description);
                if (remoteStream == null && (direction.equals("sendrecv") || direction.equals("sendonly"))) {
                    String[] msid = msid(sdp.description);
                    remoteStream = new MediaStream(msid[0]);
                    AudioTrack track = new AudioTrack(msid[1]);
                    remoteStream.addTrack(track);
                    observer.onAddStream(remoteStream);
                    observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{remoteStream});
                }
                sdpObserver.onSetSuccess();
                checkConnectivity();
            }
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) return false;
        remoteCandidates.add(candidate);
        log("remote candidate added: " + candidate);
        return true;
    }

    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (closed) return false;
        post(new Runnable() {
            public void run() {
                double now = System.currentTimeMillis();
                // 20 ms audio frames since the connection was established
                long packets = connectedAt == 0 ? 0 : (System.currentTimeMillis() - connectedAt) / 20;
                List<StatsReport> reports = new ArrayList<StatsReport>();
                if (remoteStream != null && !remoteStream.audioTracks.isEmpty()
                        && (track == null || track == remoteStream.audioTracks.getFirst())) {
                    String trackId = remoteStream.audioTracks.getFirst().id();
                    // Here packetsReceived only grows with elapsed time (3 s after connecting
                    // gives 150) and packetsLost is always 0, whereas the real engine reports the
                    // packets it actually counted.
                    reports.add(new StatsReport("ssrc_" + trackId + "_recv", "ssrc", now, new StatsReport.Value[]{
                            new StatsReport.Value("mediaType", "audio"), new StatsReport.Value("googTrackId", trackId),
                            new StatsReport.Value("packetsReceived", String.valueOf(packets)), new StatsReport.Value("packetsLost", "0")}));
                }
                AudioTrack local = localAudioTrack();
                if (local != null && (track == null || track == local)) {
                    reports.add(new StatsReport("ssrc_" + ssrc + "_send", "ssrc", now, new StatsReport.Value[]{
                            new StatsReport.Value("ssrc", String.valueOf(ssrc)), new StatsReport.Value("mediaType", "audio"),
                            new StatsReport.Value("googTrackId", local.id()),
                            new StatsReport.Value("packetsSent", String.valueOf(local.enabled() ? packets : 0))}));
                }
                statsObserver.onComplete(reports.toArray(new StatsReport[0]));
            }
        });
        return true;
    }

    public void dispose() {
        closed = true;
        signalingState = SignalingState.CLOSED;
        connectionState = IceConnectionState.CLOSED;
        synchronized (sockets) {
            for (DatagramSocket socket : sockets) socket.close();
            sockets.clear();
        }
        synchronized (localStreams) {
            for (MediaStream stream : localStreams) stream.dispose();
            localStreams.clear();
        }
        log("disposed");
    }

    private void post(final Runnable task) {
        if (closed) return;
        factory.signalingThread.execute(new Runnable() {
            public void run() {
                if (!closed) task.run();
            }
        });
    }

    private SignalingState nextSignalingState(SessionDescription.Type type, boolean local) {
        SignalingState ownOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState otherOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState ownPranswer = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        if (type == SessionDescription.Type.OFFER) {
            return signalingState == SignalingState.STABLE || signalingState == ownOffer ? ownOffer : null;
        }
        if (signalingState != otherOffer && signalingState != ownPranswer) return null;
        return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : ownPranswer;
    }

    private void changeSignalingState(SignalingState state) {
        if (state == signalingState) return;
        signalingState = state;
        log("signaling state " + state);
        observer.onSignalingChange(state);
    }

    private void changeConnectionState(IceConnectionState state) {
        connectionState = state;
        log("ice connection state " + state);
        observer.onIceConnectionChange(state);
    }

    /** Once both descriptions are agreed and the local candidates are known, the connection is checked and established. */
    private void checkConnectivity() {
        if (connectionState != IceConnectionState.NEW || signalingState != SignalingState.STABLE
                || localDescription == null || remoteDescription == null || gatheringState != IceGatheringState.COMPLETE) return;
        changeConnectionState(IceConnectionState.CHECKING);
        if (audioPort(remoteDescription.description) == 0 || audioPort(localDescription.description) == 0) {
            changeConnectionState(IceConnectionState.FAILED);
            return;
        }
        // Connected and completed are reported at once, with no STUN check and without using the
        // remote candidates; the real engine reports connected only after a connectivity check
        // succeeds.
        connectedAt = System.currentTimeMillis();
        changeConnectionState(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        changeConnectionState(IceConnectionState.COMPLETED);
    }

    /**
     * Only IPv4 host candidates are gathered and the configured ICE servers are never contacted,
     * so no server-reflexive or relay candidates appear, unlike the real engine.
     */
    private void gatherCandidates() {
        gatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gatheringState);
        StringBuilder lines = new StringBuilder();
        int foundation = 1;
        for (InetAddress address : hostAddresses()) {
            try {
                DatagramSocket socket = new DatagramSocket(0, address);
                synchronized (sockets) {
                    sockets.add(socket);
                }
                List<String> candidates = new ArrayList<String>();
                candidates.add("candidate:" + foundation++ + " 1 udp 2122260223 " + address.getHostAddress() + " " + socket.getLocalPort() + " typ host generation 0");
                if (configuration.tcpCandidatePolicy == TcpCandidatePolicy.ENABLED) {
                    candidates.add("candidate:" + foundation++ + " 1 tcp 1518280447 " + address.getHostAddress() + " 9 typ host tcptype active generation 0");
                }
                for (String candidate : candidates) {
                    lines.append("a=").append(candidate).append("\r\n");
                    observer.onIceCandidate(new IceCandidate(mid, 0, candidate));
                }
            } catch (java.io.IOException e) {
                log("no candidate on " + address + ": " + e);
            }
        }
        SessionDescription description = localDescription;
        localDescription = new SessionDescription(description.type, description.description + lines);
        gatheringState = IceGatheringState.COMPLETE;
        log("gathering complete");
        observer.onIceGatheringChange(gatheringState);
    }

    private List<InetAddress> hostAddresses() {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        try {
            java.util.Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return addresses;
            for (NetworkInterface nif : Collections.list(interfaces)) {
                if (!nif.isUp() || (factory.options.networkIgnoreMask & adapterType(nif)) != 0) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) addresses.add(address);
                }
            }
        } catch (java.io.IOException e) {
            log("cannot list network interfaces: " + e);
        }
        return addresses;
    }

    /**
     * The bits follow the ADAPTER_TYPE_* mask of PeerConnectionFactory.Options (1 ethernet, 2
     * wifi, 4 cellular, 8 VPN, 16 loopback), but here the type is guessed from the interface name,
     * and any unknown name counts as ethernet.
     */
    private static int adapterType(NetworkInterface nif) throws java.io.IOException {
        String name = nif.getName();
        if (nif.isLoopback()) return 16;
        if (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("ipsec")) return 8;
        if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("v4-rmnet")) return 4;
        if (name.startsWith("wlan")) return 2;
        return 1;
    }

    /** An audio SDP: an offer from this connection's streams and constraints, or an answer to {@code offer}. */
    private String buildSdp(String offer, MediaConstraints sdpConstraints) {
        List<String> payloads = new ArrayList<String>();
        List<String> rtpmaps = new ArrayList<String>();
        if (offer == null) {
            for (String codec : CODECS) {
                payloads.add(codec.substring(0, codec.indexOf(' ')));
                rtpmaps.add("a=rtpmap:" + codec);
            }
        } else {
            // the offered payload types that this engine also has, in the offer's order; static
            // types (0, 8, 9) may come without an rtpmap line
            String media = attribute(offer, "m=audio ");
            String[] fields = media == null ? new String[0] : media.split(" ");
            for (int i = 2; i < fields.length; i++) {
                String rtpmap = attribute(offer, "a=rtpmap:" + fields[i] + " ");
                for (String own : CODECS) {
                    String ownPayload = own.substring(0, own.indexOf(' '));
                    if (rtpmap == null ? ownPayload.equals(fields[i]) && Integer.parseInt(ownPayload) < 96
                            : own.substring(own.indexOf(' ') + 1).equalsIgnoreCase(rtpmap)) {
                        payloads.add(fields[i]);
                        rtpmaps.add("a=rtpmap:" + fields[i] + " " + own.substring(own.indexOf(' ') + 1));
                    }
                }
            }
        }
        AudioTrack track = localAudioTrack();
        String remoteDirection = offer == null ? null : direction(offer);
        boolean receive = offer == null ? !"false".equals(sdpConstraints.find("OfferToReceiveAudio"))
                : remoteDirection.equals("sendrecv") || remoteDirection.equals("sendonly");
        boolean send = track != null && (offer == null || remoteDirection.equals("sendrecv") || remoteDirection.equals("recvonly"));
        String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        boolean dtls = !"false".equals(sdpConstraints.find("DtlsSrtpKeyAgreement")) && !"false".equals(constraints.find("DtlsSrtpKeyAgreement"));
        boolean rtcpMux = offer == null || offer.contains("a=rtcp-mux");
        String label = send ? localStreams.get(0).label() : "";
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n").append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n").append("t=0 0\r\n").append("a=msid-semantic: WMS ").append(label).append("\r\n");
        sdp.append("m=audio ").append(payloads.isEmpty() ? 0 : 9).append(dtls ? " UDP/TLS/RTP/SAVPF" : " RTP/SAVPF");
        for (String payload : payloads) sdp.append(' ').append(payload);
        sdp.append("\r\n").append("c=IN IP4 0.0.0.0\r\n").append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n").append("a=ice-pwd:").append(icePwd).append("\r\n");
        if (dtls) {
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint()).append("\r\n").append("a=setup:").append(offer == null ? "actpass" : "active").append("\r\n");
        }
        sdp.append("a=mid:").append(mid).append("\r\n").append("a=").append(direction).append("\r\n");
        if (rtcpMux) sdp.append("a=rtcp-mux\r\n");
        if (!dtls) sdp.append("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:").append(token(30)).append("\r\n");
        for (String rtpmap : rtpmaps) sdp.append(rtpmap).append("\r\n");
        if (send) {
            sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(iceUfrag).append(icePwd, 0, 8).append("\r\n");
            sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(label).append(' ').append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    private AudioTrack localAudioTrack() {
        synchronized (localStreams) {
            for (MediaStream stream : localStreams) {
                if (!stream.audioTracks.isEmpty()) return stream.audioTracks.getFirst();
            }
        }
        return null;
    }

    /**
     * This hashes 32 random bytes, whereas the real engine fingerprints its DTLS certificate.
     */
    private String fingerprint() {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
                if (hex.length() > 0) hex.append(':');
                hex.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return null;
    }

    private static String direction(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            String value = line.trim();
            if (value.equals("a=sendrecv") || value.equals("a=sendonly") || value.equals("a=recvonly") || value.equals("a=inactive")) {
                return value.substring(2);
            }
        }
        return "sendrecv";
    }

    /** The remote stream label and track id of the first "a=ssrc:N msid:" line, else the engine's defaults. */
    private static String[] msid(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            int at = line.indexOf(" msid:");
            if (line.startsWith("a=ssrc:") && at > 0) {
                String[] parts = line.substring(at + " msid:".length()).trim().split(" ");
                if (parts.length == 2) return parts;
            }
        }
        return new String[]{"default", "defaulta0"};
    }

    /** The port of the audio section (0 when it is rejected), or -1 without one. */
    private static int audioPort(String sdp) {
        String media = attribute(sdp, "m=audio ");
        if (media == null) return -1;
        try {
            return Integer.parseInt(media.split(" ")[0]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void log(String message) {
        Logging.log(Logging.Severity.LS_INFO, "PeerConnection", message);
    }
}
