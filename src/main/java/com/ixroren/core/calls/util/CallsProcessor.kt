package com.ixroren.core.calls.util

import com.ixroren.core.calls.Call
import com.ixroren.core.calls.CallContext
import com.ixroren.core.calls.IncomingCall
import com.ixroren.core.calls.OutgoingCall
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.Some

import io.reactivex.rxkotlin.subscribeBy

import org.slf4j.Logger

/**
 * Tracks at most one call at a time; a new call replaces the published one, and its state
 * subscription is not cancelled.
 */
internal open class CallsProcessor(private val log: Logger) {
	
	var currentCallState: RxVal<Call.State>? = null
	val currentCall = RxVar<Option<Call>>(None)
	
	fun onIncomingCall(context: CallContext, incomingCallerId: String) {
		setCurrentCall { IncomingCall(context, incomingCallerId) }
	}
	
	fun onOutgoingCall(context: CallContext, dialedNumber: String) =
		setCurrentCall { OutgoingCall(context, dialedNumber) }
	
	private fun dropCurrentCall() {
		currentCallState = null
		currentCall.value = None
	}
	
	// Resets the call's audio, publishes it as current and clears it once its state reaches Hangup.
	private fun <T : Call> setCurrentCall(callConstructor: () -> T): T {
		val call = callConstructor()
		// Each new call starts unmuted with the loudspeaker off, before it is published.
		call.audio.isMicrophoneMuted = false
		call.audio.isLoudspeakerOn = false
		currentCallState = call.state
		currentCall.value = Some(call)
		// takeUntil emits Hangup and then completes, so onComplete clears the current call if it
		// is still this call; an error leaves it published.
		call.state.valueUpdates.takeUntil { it == Call.State.Hangup }.subscribeBy(
			onError = { log.error("Call state error: ", it) },
			onComplete = { if (currentCallState === call.state) dropCurrentCall() }
		)
		return call
	}
}
