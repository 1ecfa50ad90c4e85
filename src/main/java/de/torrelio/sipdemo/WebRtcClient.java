/*
 * Wraps an audio-only WebRTC peer connection. The constructor initializes the Android globals and
 * builds the audio-only constraints and an ICE server list. createPeerConnection then builds a
 * factory, a connection and a local audio stream, and either createOffer (initiator) or
 * receiveRemoteDescription (answerer) drives SDP negotiation through SDPObserver. Local and remote
 * SDP both pass through preferCodec, which reorders the m=audio payload list. Remote ICE
 * candidates are queued until both descriptions are set, then drained, and later ones are added
 * directly. The local SDP reaches WebRtcObserver only when ICE gathering reaches COMPLETE, so
 * gathered candidates travel inside it rather than separately.
 */
package de.torrelio.sipdemo;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.IxroRen.Settings;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Audio-only WebRTC client that creates a PeerConnection, exchanges SDP offers and answers
 * and adds remote ICE candidates.
 */
public class WebRtcClient {

    private static final String TAG = "WebRtcClient";

    private final Context context;
    /**
     * One observer instance of each kind is reused for every connection this client creates, and
     * both read and write pc, signalingParameters and the candidate queue of the enclosing
     * instance.
     */
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private PeerConnectionFactory factory;
    private PeerConnection pc;
    private MediaStream localMediaStream;

    private WebRtcObserver webrtcObserver;
    private SignalingParameters signalingParameters;

    /**
     * Remote candidates waiting for negotiation. Null means they have already been drained, so new
     * candidates go straight to pc; createPeerConnection and closePeerConnection reset it to an
     * empty list.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates = new LinkedList<IceCandidate>();

    /**
     * Host used for both TURN and STUN entries, where empty selects the public STUN fallback. A
     * new value takes effect only when updateTurnCreds runs next.
     */
    private String turnServer = "";

    /**
     * Set once onPeerConnectionEstablished has been reported for the current connection.
     */
    private boolean connectionEstablished = false;

    public WebRtcClient(Context context) {
        this.context = context;

        // A false return aborts construction with a RuntimeException.
        abortUnless(PeerConnectionFactory.initializeAndroidGlobals(
                        this.context, true, false, false, null),
                "Failed to initializeAndroidGlobals");

        // Receive audio only
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        // These constraints are reused as pcConstraints for the connection itself and for
        // createOffer and createAnswer.
        signalingParameters = new SignalingParameters(mediaConstraints);
        // Fills iceServers before any connection is created, using whatever turnServer holds; it
        // is empty at this point, so the result is the STUN fallback.
        updateTurnCreds("", "");
    }

    /**
     * Rebuilds the ICE server list from turnServer. For a host h it yields "turn:h:3478" with the
     * given credentials plus "stun:h:3478" without any. The list is read only when
     * createPeerConnection runs, so existing connections keep their old servers.
     */
    public void updateTurnCreds(String username, String cookie) {
        LinkedList<PeerConnection.IceServer> ICE = new LinkedList<PeerConnection.IceServer>();

        if (!turnServer.isEmpty()) {
            // We have a turnServer, use it
            ICE.add(new PeerConnection.IceServer("turn:"+turnServer+":3478", username, cookie));
            ICE.add(new PeerConnection.IceServer("stun:"+turnServer+":3478", "", ""));
        } else {
            // We do not have a turnServer, let's use the built in Google STUN
            ICE.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302", "", ""));
        }
        signalingParameters.setICE(ICE);
    }

    /**
     * The initiator flag decides whether the gathered SDP is reported as an offer or an answer,
     * and how onSetSuccess proceeds after each description is set.
     */
    public void createPeerConnection(WebRtcObserver webRTCObserver, boolean initiator) {

        webrtcObserver = webRTCObserver;

        factory = new PeerConnectionFactory();
        signalingParameters.initiator = initiator;
        // A fresh queue holds candidates that arrive before negotiation, and the cleared flag lets
        // this connection report establishment once.
        queuedRemoteCandidates = new LinkedList<IceCandidate>();
        connectionEstablished = false;

        logAndToast("Creating new peer connection...");
        pc = factory.createPeerConnection(signalingParameters.iceServers, signalingParameters.pcConstraints, pcObserver);

        logAndToast("Creating local media stream...");

        localMediaStream = factory.createLocalMediaStream("ARDAMS");
        localMediaStream.addTrack(factory.createAudioTrack("ARDAMSa0", factory
                .createAudioSource(new MediaConstraints())));

        pc.addStream(localMediaStream);
        // Called synchronously after the local stream is attached, so the observer can start
        // negotiation, e.g. by calling createOffer.
        webrtcObserver.onPeerConnectionCreated();
    }

    /**
     * The offer reaches SDPObserver.onCreateSuccess, which sets it as the local description;
     * onOffer fires later, when ICE gathering completes.
     */
    public void createOffer() {

        logAndToast("Creating offer...");
        pc.createOffer(sdpObserver, signalingParameters.pcConstraints);
    }

    /**
     * Types other than "offer" and "answer" are ignored. The SDP passes through tuneG722 and then
     * preferCodec before it is set. onSetSuccess then creates an answer on the answering side, or
     * drains queued candidates on the initiating side.
     */
    public void receiveRemoteDescription(String type, String desc) {
        logAndToast("Received remote sdp:"+desc);
        if (type.equals("answer") || type.equals("offer")) {
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), preferCodec(tuneG722(desc, 8000)));

            pc.setRemoteDescription(sdpObserver, sdp);
        }
    }

    /**
     * Looks only at the first audio track; with no stream or no tracks it reports false.
     */
    public boolean isMuted() {
        boolean muted = false;
        if (localMediaStream != null && !localMediaStream.audioTracks.isEmpty()
                && localMediaStream.audioTracks.getFirst() != null) {
            muted = !localMediaStream.audioTracks.getFirst().enabled();
        }
        return muted;
    }

    /**
     * Sets the first track's enabled flag to the given value rather than flipping it, so true
     * unmutes and false mutes.
     */
    public void toggleMute(boolean enable){
        if (localMediaStream != null && !localMediaStream.audioTracks.isEmpty() && localMediaStream.audioTracks != null) {
            localMediaStream.audioTracks.getFirst().setEnabled(enable);
        }
    }

    /**
     * Expects JSON with type "candidate", a string id used as sdpMid, an integer label used as the
     * m-line index, and the candidate string. Other types are ignored, and malformed JSON or a
     * missing field is rethrown as a RuntimeException.
     */
    public void addIceCandidate(String data) {
        try {
            JSONObject json = new JSONObject(data);

            if (((String)json.get("type")).equals("candidate")) {
                IceCandidate candidate = new IceCandidate(
                    (String)json.get("id"),
                    json.getInt("label"),
                    (String)json.get("candidate")
                );

                // A non-null queue means draining has not happened yet, so the candidate waits for
                // drainRemoteCandidates.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    pc.addIceCandidate(candidate);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resets the queue so candidates for a next negotiation are held again. pc is disposed before
     * the factory it was created from, and both are nulled, so a repeated call only resets the
     * queue.
     */
    public void closePeerConnection() {

        queuedRemoteCandidates = new LinkedList<IceCandidate>();
        if (pc != null) {
            pc.dispose();
            pc = null;
        }

        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    // Log |msg|.
    private void logAndToast(String msg) {
        Log.d(TAG, msg);
    }

    private static void abortUnless(boolean condition, String msg) {
        if (!condition) {
            throw new RuntimeException(msg);
        }
    }

    /**
     * Finds the first m=audio line and the first ISAC/16000 payload type, then rebuilds that line:
     * the first three fields are kept, then iSAC and payload 0 follow in an order chosen by a
     * setting, then the remaining payloads minus those two. If either line is missing, the SDP is
     * returned untouched.
     */
    private String preferCodec(String sdpDescription) {
        String[] lines = sdpDescription.split("\n");
        int mLineIndex = -1;
        String preferredCodec = null;
        Pattern isac16kPattern =
                Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");
        // The scan stops once both are found; an ISAC line before the m=audio line still counts,
        // and the m=audio line itself is never matched against the pattern.
        for (int i = 0;
             (i < lines.length) && (mLineIndex == -1 || preferredCodec == null);
             ++i) {
            if (lines[i].startsWith("m=audio ")) {
                mLineIndex = i;
                continue;
            }
            Matcher isac16kMatcher = isac16kPattern.matcher(lines[i]);
            if (isac16kMatcher.matches()) {
                preferredCodec = isac16kMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            Log.d(TAG, "No m=audio line, so can't prefer iSAC");
            return sdpDescription;
        }
        if (preferredCodec == null) {
            Log.d(TAG, "No ISAC/16000 line, so can't prefer iSAC");
            return sdpDescription;
        }
        // The trailing \r is stripped so the last payload compares correctly. Other lines keep
        // their \r when rejoined with \n, but the rebuilt line ends in a space with no \r.
        String[] origMLineParts = lines[mLineIndex].replaceAll("\r$", "").split(" ");
        StringBuilder newMLine = new StringBuilder();
        int origPartIndex = 0;
        // An m=audio line with fewer than three space-separated fields throws
        // ArrayIndexOutOfBoundsException here.
        newMLine.append(origMLineParts[origPartIndex++]).append(" ");
        newMLine.append(origMLineParts[origPartIndex++]).append(" ");
        newMLine.append(origMLineParts[origPartIndex++]).append(" ");


        // Example with iSAC 103 and the setting off: "m=audio 9 RTP/SAVPF 111 103 104 0 8" becomes
        // "m=audio 9 RTP/SAVPF 0 103 111 104 8 ". With the setting on it starts "103 0". Payload 0
        // is inserted even if the original line lacked it.
        if(Settings.getUseHQcodecs(context)) {
            newMLine.append(preferredCodec).append(" ");
            newMLine.append("0").append(" ");
        }
        else{
            newMLine.append("0").append(" ");
            newMLine.append(preferredCodec).append(" ");
        }

        for (; origPartIndex < origMLineParts.length; ++origPartIndex) {
            if (!origMLineParts[origPartIndex].equals(preferredCodec) && ! origMLineParts[origPartIndex].equals("0")) {

                newMLine.append(origMLineParts[origPartIndex]).append(" ");
            }
        }
        lines[mLineIndex] = newMLine.toString();
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\n");
        }

        Log.d("preferedcodec", newSdpDescription.toString());
        return newSdpDescription.toString();
    }


    /**
     * Returns sdp unchanged; callers pass 8000 for remote SDP and 16000 for local SDP.
     */
    private String tuneG722(String sdp, int base) {
        return sdp;
    }

    /**
     * onOffer and onAnswer receive the full local SDP after gathering; onPeerConnectionEstablished
     * fires at most once per createPeerConnection call.
     */
    public interface WebRtcObserver {
        void onPeerConnectionCreated();
        void onPeerConnectionEstablished();
        void onOffer(String offer);
        void onAnswer(String answer);
    }
    
    /**
     * onIceCandidate is left empty because gathered candidates are delivered inside the final
     * local SDP instead.
     */
    private class PCObserver implements PeerConnection.Observer {

        @Override   // Triggered when a new ICE candidate has been found.
        public void onIceCandidate(final IceCandidate candidate) {
        }

        @Override   // Triggered when media is received on a new stream from remote peer.
        public void onAddStream(final MediaStream stream) {
            logAndToast("Stream Added");
            // A remote stream with more than one audio track aborts with a RuntimeException.
            abortUnless(stream.audioTracks.size() <= 1,
                    "Weird-looking stream: " + stream);

        }

        @Override   // Triggered when a remote peer close a stream.
        public void onRemoveStream(final MediaStream stream) {
            stream.audioTracks.get(0).dispose();

        }

        @Override   // Triggered when the SignalingState changes.
        public void onSignalingChange(
                PeerConnection.SignalingState newState) {
            logAndToast("Signaling state has changed to " + newState.name());
        }

        @Override   // Triggered when the IceConnectionState changes.
        public void onIceConnectionChange(
                PeerConnection.IceConnectionState newState) {
            logAndToast("ICE connection state has changed to " + newState.name());
            // The first of CONNECTED or COMPLETED reports the connection as established.
            if ((newState.name().equals("CONNECTED") || newState.name().equals("COMPLETED"))
                    && !connectionEstablished) {
                connectionEstablished = true;
                webrtcObserver.onPeerConnectionEstablished();
            }
        }

        @Override   // Called any time the IceGatheringState changes.
        public void onIceGatheringChange(
                PeerConnection.IceGatheringState newState) {

            logAndToast("ICE gathering state has changed to " + newState.name());

            // Only COMPLETE triggers delivery. Any exception while sending, such as one from a
            // null local description, is printed and swallowed.
            if (newState.name().equals("COMPLETE")) {
                SessionDescription sdp = pc.getLocalDescription();

                try {
                    if (signalingParameters.initiator) {
                        webrtcObserver.onOffer(tuneG722(sdp.description, 16000));
                    } else {
                        webrtcObserver.onAnswer(tuneG722(sdp.description, 16000));
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        }

        @Override   // New Data Channel has been opened.
        public void onDataChannel(final DataChannel dc) {
            // Any data channel opened by the remote side aborts with a RuntimeException, since
            // this client carries only audio.
            throw new RuntimeException(
                    "AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
        }

        @Override   // Renegotiation is needed.
        public void onRenegotiationNeeded() {
            logAndToast("renegotiation needed event");
        }
    }

    // Implementation detail: handle offer creation/signaling and answer setting,
    // as well as adding remote ICE candidates once the answer SDP is set.
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription origSdp) {
            logAndToast("Created " + origSdp.type);
            // The SDP is rewritten by preferCodec before being set locally, so the SDP later sent
            // to the peer carries the reordered payload list.
            SessionDescription sdp = new SessionDescription(origSdp.type,
                    preferCodec(origSdp.description));
            pc.setLocalDescription(sdpObserver, sdp);
        }

        /**
         * Runs after every setLocalDescription and setRemoteDescription; which description is
         * already present tells which step just finished. Initiator: setting the local offer does
         * nothing, and setting the remote answer drains candidates. Answerer: setting the remote
         * offer creates the answer, and setting the local answer drains candidates.
         */
        @Override
        public void onSetSuccess() {
            logAndToast("session description set successfully. Initiator: " + signalingParameters.initiator);
            if (signalingParameters.initiator) {
                // For offering peer connection we first create offer and set
                // local SDP, then after receiving answer set remote SDP.
                if (pc.getRemoteDescription() != null) {
                    // We've set remote description, so drain remote
                    // ICE candidates.
                    drainRemoteCandidates();
                }
            } else {
                if (pc.getLocalDescription() == null) {
                    // We just set remote offer, time to create Answer.
                    logAndToast("Creating answer");
                    pc.createAnswer(SDPObserver.this, signalingParameters.pcConstraints);
                } else {
                    // Answer now set as local description; drain
                    // remote candidates.
                    drainRemoteCandidates();
                }
            }
        }

        @Override
        public void onCreateFailure(String error) {
            // A failure to create an SDP aborts by throwing.
            throw new RuntimeException("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.d("onSetFailure", "setSDP error: " + error);
            // The connection and factory are disposed before the exception propagates.
            closePeerConnection();
            throw new RuntimeException("setSDP error: " + error);
        }

        /**
         * Adds each queued candidate to pc, then sets the queue to null so addIceCandidate adds
         * later ones directly; a second drain does nothing.
         */
        private void drainRemoteCandidates() {
            if (queuedRemoteCandidates != null) {
                for (IceCandidate candidate : queuedRemoteCandidates) {
                    pc.addIceCandidate(candidate);
                }
                queuedRemoteCandidates = null;
            }
        }
    }

    /**
     * Holds the ICE servers, the initiator role and the shared constraints read by
     * createPeerConnection, the offer and answer calls, and the gathering callback.
     */
    private class SignalingParameters {
        private List<PeerConnection.IceServer> iceServers;
        private boolean initiator;
        private final MediaConstraints pcConstraints;

        public SignalingParameters(MediaConstraints pcConstraints) {
            this.pcConstraints = pcConstraints;
        }

        public void setICE(List<PeerConnection.IceServer> _iceServers) {
            iceServers = _iceServers;
        }
    }

    /**
     * Only stores the host; it changes the ICE servers when updateTurnCreds runs next, and only
     * for connections created after that.
     */
    public void setTurnServer(String _turnServer) {
        this.turnServer = _turnServer;
    }
}
