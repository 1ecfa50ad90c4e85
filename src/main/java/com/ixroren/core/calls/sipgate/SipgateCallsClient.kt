/*
 * Runs SIP-style calls over the Sapog protocol of a KeksClient, with WebRTC carrying the media.
 * connect starts the Keks client and subscribes to incoming Sapog payloads, and each StartCall
 * payload becomes an incoming call. makeCall goes through four steps: refresh TURN credentials,
 * create a peer connection, create an SDP offer, then send it as StartCall before resolving the
 * returned future. Every call is registered with the CallsProcessor, which holds the current call.
 * Each call gets a CallContext whose session controls and audio controller share one lazily built
 * WebRtcClient.
 */
package com.ixroren.core.calls.sipgate

import android.content.Context

import com.ixroren.KekuApplication
import com.ixroren.api.keks.KeksClient
import com.ixroren.api.keks.packet.Protocol
import com.ixroren.api.keks.packet.sapog.SapogPayload
import com.ixroren.api.keks.packet.sapog.StartCall
import com.ixroren.core.Threads
import com.ixroren.core.calls.Call
import com.ixroren.core.calls.CallConnectionConfiguration
import com.ixroren.core.calls.CallContext
import com.ixroren.core.calls.CallsClient
import com.ixroren.core.calls.OutgoingCall
import com.ixroren.core.calls.SipState
import com.ixroren.core.calls.util.CallsProcessor
import com.ixroren.core.model.calls.TurnCredentialsProvider
import com.ixroren.infra.logger
import com.ixroren.utils.Option
import com.ixroren.utils.PhoneNumberUtils
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise
import com.ixroren.webrtc.WebRtcClient

import io.reactivex.disposables.Disposable

import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class SipgateCallsClient(
    private val context: Context,
    private val keksClient: KeksClient,
    private val turnCredentialsProvider: TurnCredentialsProvider
) : CallsClient {
    private val log by logger("SIPGATE")

    /**
     * Owns the current-call state, so currentCall below is simply its value, and both incoming and
     * outgoing calls are registered here.
     */
    private val callsProcessor = CallsProcessor(log)
    /**
     * Built once on first use and shared by every call's session controls and audio controller;
     * the TURN provider is set before any peer connection is created.
     */
    private val webRtcClient by lazy {
        WebRtcClient(context).apply {
            setTurnServerProvider(turnCredentialsProvider)
        }
    }

    /**
     * Set to Connected(true) by a successful connect and to Disconnected by disconnect; a failed
     * connect leaves it unchanged.
     */
    override val state: RxVar<SipState> = RxVar(SipState.Disconnected)
    override val currentCall: RxVal<Option<Call>> = callsProcessor.currentCall

    /**
     * Remembers the last non-null session id, so connect with sessionId "a" followed by connect
     * with null still starts with "a".
     */
    private var lastSessionId: String? = null

    override fun connect(configuration: CallConnectionConfiguration): ListenableFuture<Unit> {
        log.debug("SAPOG connect called! SessionId: {}", configuration.sessionId)

        if (configuration.sessionId != null) {
            lastSessionId = configuration.sessionId
        }

        val sessionId = configuration.sessionId ?: lastSessionId
        log.debug("Will try to use sessionId: {}", sessionId)

        // When canStart is false nothing is started or subscribed and the future fails with
        // AuthenticationFailedException.
        return if (keksClient.canStart()) {
            keksClient.start(configuration.sipgateServer, sessionId)
            // Subscribes after start so that payloads of the new session are handled.
            reattachToSapog()
            state.value = SipState.Connected(true)
            // Completes at once without waiting for any server confirmation.
            ListenableFuture.completed(Unit)
        } else {
            ListenableFuture.failed(CallsClient.AuthenticationFailedException())
        }
    }


    private var sapogSubscription: Disposable? = null

    private fun reattachToSapog() {
        // Drops the previous subscription first; otherwise repeated connect calls would handle
        // each StartCall twice and create duplicate incoming calls.
        sapogSubscription?.dispose()
        sapogSubscription = keksClient.received
            .map { it.payload }
            .ofType(SapogPayload::class.java)
            .subscribe { payload ->
                log.debug("Got payload, looking for incoming calls: {}", payload)
                // Only StartCall starts anything; every other Sapog payload is only logged.
                when (payload) {
                    is StartCall -> onIncomingCall(payload)
                    else -> {}
                }
            }
    }

    /**
     * Always succeeds, even when never connected.
     */
    override fun disconnect(): ListenableFuture<Unit> {
        sapogSubscription?.dispose()
        keksClient.stop()
        state.value = SipState.Disconnected

        return ListenableFuture.completed(Unit)
    }

    override fun makeCall(phone: String): ListenableFuture<OutgoingCall> {
        return if (isConnected.value) {
            // Random id that also identifies the call on the Sapog side, because it is sent inside
            // StartCall.
            val callId = UUID.randomUUID().toString()
            log.debug("Call {}. Updating turn credentials.", callId)
            createOfferAndStartCall(callId, phone)
        } else {
            ListenableFuture.failed(IllegalStateException("No connection"))
        }
    }

    private fun createOfferAndStartCall(callId: String, phone: String): ListenableFuture<OutgoingCall> {
        val preppedNum = PhoneNumberUtils.prepNumForSipCall(phone, context)

        val promise = Promise<OutgoingCall>()
        // A 60-second timer completes the promise with a TimeoutException if the TURN, peer
        // connection and offer chain has not finished by then.
        Threads.scheduler.schedule({
            promise.completeWithError(TimeoutException("Call establishing timed out"))
        }, 60L, TimeUnit.SECONDS)

        val turnCredentialsFuture =
            webRtcClient.updateTurnCreds()

        // Peer connection creation waits until the TURN credential refresh future finishes.
        turnCredentialsFuture.addListener {

            log.debug("Call {}. Creating peer connection.", callId)
            webRtcClient.createPeerConnection(object : WebRtcClient.WebRtcObserver {
                override fun onOffer(sdpOffer: String) {
                    log.debug("Call {}. Offer created.", callId)
                    // The session is built around our own local offer, the same SDP that is sent
                    // below.
                    val context = createContext(callId, sdpOffer, keksClient)

                    // SAPOG request
                    // NB: Call ID will have same value at SAPOG as here
                    val callerId = KekuApplication.keku.userSettings.callerId ?: ""
                    val sent = keksClient.send(
                        Protocol.sapog,
                        StartCall(callId, sdpOffer, callerId, preppedNum)
                    )
                    // The call is registered only if the request was actually sent; on failure the
                    // future is cancelled and no call exists.
                    if (sent) {
                        val call = callsProcessor.onOutgoingCall(context, phone)

                        promise.complete(call)
                        // If the caller cancelled the future while setup was running, the new call
                        // is hung up at once so it does not stay active unseen.
                        if (promise.future.isCancelled) {
                            call.hangup()
                        }
                    } else {
                        promise.cancel()
                    }
                }

                // In this outgoing flow the observer only logs an answer and does nothing else
                // with it.
                override fun onAnswer(sdpAnswer: String) {
                    log.debug("Call {}. Got answer, although unexpectedly!", callId)
                }

                override fun onPeerConnectionEstablished() {
                    log.debug("Call {}. Peer connection established", callId)
                }

                // The offer is requested only once the peer connection exists, and onOffer then
                // continues the flow.
                override fun onPeerConnectionCreated() {
                    log.debug("Call {}. Peer connection created", callId)
                    webRtcClient.createOffer()
                }
            }, true)
        }
        return promise.future
    }


    private fun onIncomingCall(startCall: StartCall) {
        log.debug("Got incoming call request: {}", startCall)

        // A single active call is supported: a second incoming request is logged and dropped
        // without any reply.
        if (callsProcessor.currentCall.value.nullable == null) {
            val context = createContext(
                callId = startCall.callId,
                offerSdp = startCall.sdp,
                keksClient = keksClient
            )

            callsProcessor.onIncomingCall(context, startCall.from)
        } else {
            log.error("Already on call! No support for multiple calls and hold!")
        }
    }


    /**
     * Each call gets fresh session controls and a fresh audio controller, but both wrap the shared
     * webRtcClient.
     */
    private fun createContext(callId: String, offerSdp: String, keksClient: KeksClient): CallContext {
        return CallContext(
            createCallSession(callId, offerSdp, keksClient),
            WebrtcAudioController(context, webRtcClient)
        )

    }

    private fun createCallSession(callId: String, offerSdp: String, keksClient: KeksClient): SipgateCallSessionControls {
        return SipgateCallSessionControls(callId, offerSdp, keksClient, webRtcClient)
    }
}
