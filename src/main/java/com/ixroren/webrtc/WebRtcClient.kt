package com.ixroren.webrtc

import android.content.Context

import com.ixroren.KekuApplication
import com.ixroren.core.model.calls.TurnCredentialsProvider
import com.ixroren.infra.logNonFatalException
import com.ixroren.infra.logger
import com.ixroren.utils.Futures.completedFuture
import com.ixroren.utils.Futures.recoverWith
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.webrtc.stats.WebRtcStatsAnalyzer
import com.ixroren.webrtc.stats.WebRtcStatsCollector

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class WebRtcClient(context: Context) : WebRtcComponent(context) {

    private val log by logger("WEBRTC")
    //todo: these two members probably should be duplicated for every peer
    private val signalingParameters = SignalingParameters(
        pcConstraints = WebRtcConfiguration.mediaConstraints,
        iceServers = WebRtcConfiguration.collectIceServers()
    )
    private val peerConnectionObserver = PeerConnectionObserver()
    private val sdpObserver = SDPObserver()
    // only initialize it once
    private val factory by lazy {
        PeerConnectionFactory(WebRtcConfiguration.peerConnectionFactoryOptions)
    }

    private var peerConnection: PeerConnection? = null
    private var queuedRemoteCandidates = mutableListOf<IceCandidate>()
    private var localMediaStream: MediaStream? = null
    private var webrtcObserver: WebRtcObserver? = null

    private var turnServerProvider: TurnCredentialsProvider? = KekuApplication.keku.turnCredentialsProvider
    private val webrtcMonitor = Any()
    private val webrtcStatsCollector = WebRtcStatsCollector()

    /**
     * When there is no stream or no audio track, the call counts as muted.
     */
    fun isMuted(): Boolean {
        val audioTrack = localMediaStream?.audioTracks?.firstOrNull()

        // also considering `audioTrack == null` case as muted
        return audioTrack == null || !audioTrack.enabled()
    }

    fun setMuted(value: Boolean) {
        // When there is no local stream or track, this does nothing.
        localMediaStream?.audioTracks?.firstOrNull()?.setEnabled(!value)
    }

    fun updateTurnCreds(): ListenableFuture<Unit> {
        // A local copy is taken so the smart cast holds, even if setTurnServerProvider replaces
        // the field concurrently.
        val turnServerProvider = turnServerProvider
        if (turnServerProvider != null) {
            return turnServerProvider
                .getTurnCredentials()
                .map { turnCredentials ->
                    log.debug("Updating turn credentials. Turn credentials: {}", turnCredentials)
                    // The new servers only affect peer connections created after this point,
                    // because RTCConfiguration reads iceServers in createPeerConnection.
                    signalingParameters.iceServers = WebRtcConfiguration.collectIceServers(listOf(turnCredentials))
                }.recoverWith { failure ->
                    log.error("Failed to get turn credentials, no turn candidate used. Failure: ", failure)
                }
        } else {
            log.warn("No turn provider is present, continuing without turn")
            return completedFuture(Unit)
        }
    }

    fun createPeerConnection(webRTCObserver: WebRtcObserver, initiator: Boolean) {
        synchronized(webrtcMonitor) {
            this.webrtcObserver = webRTCObserver

            // set up webrtc's logging
            WebRtcLoggerConfiguration.setup()

            // Any previous connection is disposed, and its stats are written, before a new one
            // replaces it. The initiator flag is reset after this, so the old connection is not
            // affected.
            closePeerConnection()
            //todo: here we specify initiator as true for the call initiator
            signalingParameters.initiator = initiator

            val audioSource = factory.createAudioSource(MediaConstraints())
            val audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource)

            log.debug("Creating local media stream…")
            val stream = factory.createLocalMediaStream("ARDAMS")
            stream.addTrack(audioTrack)

            log.debug("Creating new peer connection…")
            val rtcConfiguration = PeerConnection.RTCConfiguration(signalingParameters.iceServers)
            rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE
            rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT
            rtcConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            // createPeerConnection may return null. In that case peerConnection stays null, and
            // every later peerConnection?. call silently does nothing.
            val factoryPeerConnection =
                factory.createPeerConnection(rtcConfiguration, signalingParameters.pcConstraints, peerConnectionObserver)
            // the factory may return null, so the stream is only added to an existing connection
            factoryPeerConnection?.addStream(stream)
            if (factoryPeerConnection == null) {
                //and to understand the underlying cause
                logNonFatalException(IllegalStateException("PeerConnectionFactory.createPeerConnection returned null!"))
            }

            localMediaStream = stream
            peerConnection = factoryPeerConnection
            webRTCObserver.onPeerConnectionCreated()
        }
    }

    fun createOffer() {
        log.debug("Creating offer…")
        this.peerConnection?.createOffer(this.sdpObserver, signalingParameters.pcConstraints)
    }

    fun receiveRemoteDescription(type: String, desc: String) {
        log.debug("Received remote sdp [{}]: {}", type, desc)

        // Any type other than "answer" or "offer" is ignored.
        if (type == "answer" || type == "offer") {
            val patchedSdp = WebRtcConfiguration.patchSdp(desc)
            log.debug("Patched sdp looks like {}", patchedSdp)
            val sdp = SessionDescription(
                SessionDescription.Type.fromCanonicalForm(type),
                patchedSdp
            )
            peerConnection?.setRemoteDescription(sdpObserver, sdp)
        }
    }

    @Throws(JSONException::class)
    fun addIceCandidate(data: String) {
        // This throws JSONException on malformed input or missing fields. Messages whose type is
        // not "candidate" are dropped.
        val json = JSONObject(data)
        if (json.getString("type") == "candidate") {
            val remoteIceCandidate = IceCandidate(
                json.getString("id"),
                json.getInt("label"),
                json.getString("candidate")
            )
            // Candidates are queued until both descriptions are set, because a peer connection cannot
            // take remote candidates before its remote description is set. Queued ones are applied by
            // drainRemoteCandidates; later ones are added right away.
            val pc = peerConnection
            if (pc?.remoteDescription != null && pc.localDescription != null) {
                pc.addIceCandidate(remoteIceCandidate)
            } else {
                queuedRemoteCandidates += remoteIceCandidate
            }
        }
    }


    fun closePeerConnection() {
        synchronized(webrtcMonitor) {
            // Stats from the last report are written on every close, including the close at the
            // start of createPeerConnection when no call has run.
            WebRtcStatsAnalyzer.writeCallStats(webrtcStatsCollector.lastReport.value)
            webrtcStatsCollector.stop()
            peerConnection?.dispose()
            peerConnection = null
        }
    }

    fun setTurnServerProvider(turnServerProvider: TurnCredentialsProvider) {
        this.turnServerProvider = turnServerProvider
    }

    interface WebRtcObserver {
        /**
         * Can be called from any thread. Callee must make sure any UI operations are executed properly
         */
        fun onPeerConnectionCreated()

        fun onPeerConnectionEstablished()

        /**
         * Can be called from any thread. Callee must make sure any UI operations are executed properly
         */
        fun onOffer(sdp: String)

        /**
         * Can be called from any thread. Callee must make sure any UI operations are executed properly
         */
        fun onAnswer(sdp: String)
    }

    private inner class PeerConnectionObserver : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            log.debug("received ICE candidate: {}", candidate)
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {
            log.debug("Signaling state has changed to {}", newState)
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            log.debug("ICE connection state has changed to {}", newState)
            // The listener is notified and stats collection starts on CONNECTED, which both the
            // initiator and the answering side reach.
            if (newState === PeerConnection.IceConnectionState.CONNECTED) {
                webrtcObserver?.onPeerConnectionEstablished()
                peerConnection?.let {
                    webrtcStatsCollector.start(it)
                }
            }
        }

        override fun onIceConnectionReceivingChange(b: Boolean) {
            log.debug("Ice connection receiving change: {}", b)
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
            log.debug("ICE gathering state has changed to {}", newState)
            // Non-trickle signaling: the local SDP is sent only after gathering is COMPLETE, so it
            // already carries every local candidate. This is why onIceCandidate only logs.
            if (newState === PeerConnection.IceGatheringState.COMPLETE) {
                val description = peerConnection?.localDescription
                if (description == null) {
                    log.error("internal webrtc error, sdp is absend on ICE gathering change. Most likely webrtc was shut down.")
                } else {
                    try {
                        // The initiator sends its SDP as an offer and the callee as an answer.
                        // Both are rewritten by tuneG722 with a 16000 Hz target before they leave
                        // the client.
                        if (signalingParameters.initiator) {
                            webrtcObserver?.onOffer(
                                SdpConfigurator.tuneG722(
                                    description.description,
                                    targetAudioFrequency = 16000
                                )
                            )
                        } else {
                            webrtcObserver?.onAnswer(
                                SdpConfigurator.tuneG722(
                                    description.description,
                                    targetAudioFrequency = 16000
                                )
                            )
                        }
                    } catch (e: Exception) {
                        log.warn("Failure", e)
                    }
                }
            }
        }

        override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
            log.debug("ICE candidates removed: {}", iceCandidates.toList())
        }

        override fun onAddStream(stream: MediaStream) {
            log.debug("Stream Added")
            // A stream with more than one audio track is rejected by throwing from the observer
            // callback.
            if (stream.audioTracks.size > 1) {
                throw IllegalArgumentException("Weird-looking stream: $stream")
            }
        }

        override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            log.debug("Tracks added to rtpReceiver: {}", mediaStreams.size)
        }

        override fun onRemoveStream(stream: MediaStream) {
            // This assumes the removed stream has at least one audio track. An empty stream would
            // throw an index error here.
            stream.audioTracks[0].dispose()
        }

        override fun onDataChannel(dc: DataChannel) {
            throw RuntimeException("We do not use data channels, but got: " + dc.label() + " anyway!")
        }

        override fun onRenegotiationNeeded() {
            log.debug("renegotiation needed event")
        }
    }

    private inner class SDPObserver : SdpObserver {

        override fun onCreateSuccess(origSdp: SessionDescription) {
            log.debug("Created sdp, type = {}", origSdp.type)

            // The created SDP is rewritten by selectPreferredCodec before it is set locally. The
            // rewritten text is what later surfaces as localDescription in onIceGatheringChange.
            val sdpString = SdpConfigurator.selectPreferredCodec(origSdp.description)

            val sdp = SessionDescription(origSdp.type, sdpString)
            peerConnection?.setLocalDescription(sdpObserver, sdp)
        }

        override fun onSetSuccess() {
            log.debug("session description set successfully. Initiator: {}", signalingParameters.initiator)
            // onSetSuccess fires after both local and remote sets. For the initiator, a present
            // remote description means the answer has been applied, so queued candidates can be
            // drained.
            if (signalingParameters.initiator) {
                // For initiator
                // After remote description set
                if (peerConnection?.remoteDescription != null) {
                    drainRemoteCandidates()
                }
            } else {
                // For incoming call
                if (peerConnection?.localDescription == null) {
                    // We've just set our remote and due to preliminary set have received candidates, we now create answer
                    // After remote description set
                    log.debug("Creating answer…")
                    this@WebRtcClient.peerConnection?.createAnswer(this, signalingParameters.pcConstraints)
                } else {
                    // We already set our local and due to preliminary set have received candidates, no need to create answer. We drain them now
                    // After local  description set
                    drainRemoteCandidates()
                }
            }
        }

        override fun onCreateFailure(error: String) {
            throw RuntimeException("createSDP error: $error")
        }

        /**
         * The connection is closed before throwing, so a failed description set never leaves a
         * half-configured connection in place.
         */
        override fun onSetFailure(error: String) {
            log.debug("setSDP error: {}", error)
            this@WebRtcClient.closePeerConnection()
            throw RuntimeException("setSDP error: $error")
        }

        /**
         * We set remote or local depending on what kind of sdp we have:
         * if initiator, then we set local and then create sdp and then remote sdp is set
         * if non-initiator, then we set remote, and then create sdp and then set local sdp
         */
        private fun drainRemoteCandidates() {
            // Candidates that arrived before both descriptions were in place are applied here;
            // addIceCandidate adds later ones right away. The list is cleared after the loop, so
            // each candidate is added once per drain.
            for (candidate in this@WebRtcClient.queuedRemoteCandidates) {
                this@WebRtcClient.peerConnection?.addIceCandidate(candidate)
            }
            this@WebRtcClient.queuedRemoteCandidates.clear()
        }
    }

    private class SignalingParameters(
        val pcConstraints: MediaConstraints, var iceServers: List<PeerConnection.IceServer> = emptyList()
    ) {
        /**
         * This is true for the call initiator. It decides offer versus answer and the order in
         * which candidates are drained.
         */
        var initiator = false
    }
}
