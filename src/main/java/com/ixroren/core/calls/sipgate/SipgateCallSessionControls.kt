/*
 * Controls one call session, identified by callId, by pairing signalling packets on the keks
 * client's sapog protocol with a WebRTC peer connection. Construction subscribes to incoming sapog
 * payloads for this callId. A remote AcceptCall applies the remote SDP answer, and a remote
 * StopCall ends the session. A local accept refreshes TURN credentials, builds a peer connection
 * from the stored offer and sends the resulting answer back as AcceptCall. Hangup, reject and
 * remote stop all end in stopCall, which closes the peer connection, disposes the subscription and
 * reports onFinished.
 */
package com.ixroren.core.calls.sipgate

import com.ixroren.api.keks.KeksClient
import com.ixroren.api.keks.packet.Protocol
import com.ixroren.api.keks.packet.sapog.AcceptCall
import com.ixroren.api.keks.packet.sapog.Dtmf
import com.ixroren.api.keks.packet.sapog.SapogPayload
import com.ixroren.api.keks.packet.sapog.StopCall
import com.ixroren.core.calls.CallSessionControls
import com.ixroren.infra.logger
import com.ixroren.utils.guiThreadScheduler
import com.ixroren.webrtc.WebRtcClient
import io.reactivex.disposables.Disposable

/**
 * offer holds the remote SDP offer, applied only once the peer connection exists; callId both
 * filters incoming payloads and tags every outgoing packet.
 */
class SipgateCallSessionControls(
    val callId: String,
    val offer: String,
    val keksClient: KeksClient,
    val webRtcClient: WebRtcClient
) : CallSessionControls {

    override var listener: CallSessionControls.Listener? = null

    private val log by logger("SIPGATE")
    /**
     * Disposed in callFinished, after which later packets for this call, such as a late StopCall,
     * are no longer handled.
     */
    private val sapogSubscription: Disposable

    init {
        sapogSubscription = keksClient.received
            .map { it.payload }
            .filter { it is SapogPayload }
            .map { it as SapogPayload }
            .filter { it.callId == callId }
            // Handled on the GUI thread, so call state changes never fall between a screen's first render and its update subscription.
            .observeOn(guiThreadScheduler)
            .subscribe(this::handleCallPacketPayload)
    }

    override fun hangup(reason: CallSessionControls.HangupReason) {
        log.debug("Call {}. Hangup. Reason: {}", callId, reason)
        stopCall(reason)
    }

    override fun reject() {
        log.debug("Call {}. Call rejected.", callId)
        listener?.onRejected()
        // The listener sees onRejected first, then onFinished from stopCall.
        stopCall(CallSessionControls.HangupReason.rejected)
    }

    private fun stopCall(reason: CallSessionControls.HangupReason) {
        // The remote side already ended the call, so no StopCall is sent back
        if (reason != CallSessionControls.HangupReason.remoteDropped) {
            keksClient.send(Protocol.sapog, StopCall(callId, reason.name))
        }
        webRtcClient.closePeerConnection()
        callFinished()
    }

    private fun callFinished() {
        log.debug("Call finished.")
        sapogSubscription.dispose()
        listener?.onFinished()
    }

    override fun accept() {
        log.debug("Call {}. Accepting... Updating turn credentials.", callId)
        // doWebrtcAccept only registers a callback, so onAccepted fires before the TURN refresh
        // finishes and before any answer is sent.
        doWebrtcAccept()
        listener?.onAccepted()
    }

    private fun doWebrtcAccept() {
        webRtcClient.updateTurnCreds()
            .addListener {
                log.debug("Call {}. Accepting... Creating peer connection.", callId)
                // The steps run in order: TURN credentials update, then the peer connection is
                // created, then the offer is applied in onPeerConnectionCreated, and finally
                // onAnswer sends AcceptCall.
                webRtcClient.createPeerConnection(object : WebRtcClient.WebRtcObserver {
                    override fun onOffer(SDPOffer: String) {
                        log.debug("Call {}. Got unexpected offer", callId)
                    }

                    override fun onAnswer(SDPAnswer: String) {
                        log.debug("Call {}. Answer sdp is ready", callId)
                        keksClient.send(Protocol.sapog, AcceptCall(callId, SDPAnswer))
                    }

                    override fun onPeerConnectionCreated() {
                        log.debug("Call {}. Peer connection created. Preparing remote offer.", callId)
                        webRtcClient.receiveRemoteDescription("offer", offer)
                    }

                    override fun onPeerConnectionEstablished() {
                        log.debug("Call {}. Peer connection established.", callId)
                    }
                }, false)
            }
    }

    private fun gotRemoteAnswer(answer: AcceptCall) {
        log.debug("Call {}. Received answer with remote sdp.", callId)
        webRtcClient.receiveRemoteDescription("answer", answer.sdp)
        // onAccepted can also come from accept(), so listeners may receive it on either path.
        listener?.onAccepted()
    }

    private fun gotRemoteReject(reject: StopCall) {
        log.debug("Call {}. Received remote hangup. Reason: {}", callId, reject.reason)
        listener?.onRejected()
        // Passing remoteDropped stops stopCall from sending a StopCall back, and the listener then
        // receives onRejected followed by onFinished.
        hangup(CallSessionControls.HangupReason.remoteDropped)
    }

    private fun handleCallPacketPayload(payload: SapogPayload) {
        log.debug("Call {}. Received payload: {}.", callId, payload)
        when (payload) {
            is AcceptCall -> gotRemoteAnswer(payload)
            is StopCall -> gotRemoteReject(payload)
            else -> log.error("Unexpected packet for call {}: {}", callId, payload)
        }
    }

    override fun sendDTMF(tone: String) {
        keksClient.send(Protocol.sapog, Dtmf(callId, tone))
    }
}
