/*
 * Builds the shared WebRTC settings used by call code: the SDP rewriting, the factory options, the
 * offer media constraints and the ICE server list. The ICE server list is the TURN and STUN
 * entries from each credential followed by the fixed public Google STUN server.
 */
package com.ixroren.webrtc

import com.ixroren.core.model.calls.TurnCredentials
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

object WebRtcConfiguration {

    fun patchSdp(sdp: String): String {
        // `tuneG722` rewrites the SDP first, and `selectPreferredCodec` then works on that already
        // tuned text.
        return SdpConfigurator.selectPreferredCodec(SdpConfigurator.tuneG722(sdp, 8000))
    }

    val peerConnectionFactoryOptions = PeerConnectionFactory.Options().apply {
        networkIgnoreMask = 16
    }

    val mediaConstraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "false"))
    }

    private val googleStunServers = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
    )

    /**
     * TURN-derived servers come first and Google STUN last. An empty credential list yields only
     * the Google STUN entry, and two credentials yield five servers.
     */
    fun collectIceServers(turnServers: List<TurnCredentials> = emptyList()): List<PeerConnection.IceServer> {
        val turnIceServers = turnServers.flatMap { it.toIceServer() }
        return turnIceServers + googleStunServers
    }

    /**
     * Each credential produces two servers on the same host and port 3478: a TURN server with the
     * login and password, and a plain STUN server without them.
     */
    private fun TurnCredentials.toIceServer(): List<PeerConnection.IceServer> = listOf<PeerConnection.IceServer.Builder>(
        PeerConnection.IceServer.builder("turn:$host:3478").setUsername(login).setPassword(password),
        PeerConnection.IceServer.builder("stun:$host:3478")
    ).map { it.createIceServer() }
}
