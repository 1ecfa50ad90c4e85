/*
 * Bundles the session controls and audio controller that each Call attaches its listener to and
 * drives, and offers a do-nothing STUB pair.
 */
package com.ixroren.core.calls

import io.reactivex.Observable
import org.joda.time.DateTime

/**
 * Used to construct [Call].
 */
data class CallContext(
        val sessionControls: CallSessionControls,
        val audioController: CallAudioController
) {

    companion object {
        val STUB = CallContext(
                object : CallSessionControls {
                    // The stub never calls this listener, so no accepted, rejected or finished
                    // events reach a Call built on it.
                    override var listener: CallSessionControls.Listener? = null

                    override fun hangup(reason: CallSessionControls.HangupReason) { }
                    override fun accept() { }
                    override fun reject() { }
                    override fun sendDTMF(tone: String) { }
                },
                object : CallAudioController {
                    override val audioStateChanges: Observable<Unit> = Observable.never()
                    // STUB is one shared instance, so every Call built on it writes this same flag
                    // from init and hangup.
                    override var inCall = false
                    override val inCallSince: DateTime? = null
                    override var isMicrophoneMuted = false
                    override var isLoudspeakerOn = false
                    override fun onCallCompleted() { }
                }
        )
    }

}
