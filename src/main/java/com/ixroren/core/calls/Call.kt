package com.ixroren.core.calls

import com.ixroren.infra.logger
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.getStackTraceString
import io.reactivex.Observable
import org.joda.time.DateTime

/**
 * Wraps [CallSessionControls] tracking its state and providing
 * handy methods to manage the call. Also, forwards audio mode
 * related events to [CallAudioController].
 */
sealed class Call(private val context: CallContext) {

    enum class State {
        WaitingForAnswer,
        InProgress,
        Hangup
    }

    private companion object {
        val log by logger("SIPGATE")
    }

    val audio = context.audioController

    val startedAt = DateTime.now()
    val audioStartedAt get() = context.audioController.inCallSince

    /**
     * Describes how the call was initiated.
     * Outgoing calls are initiated by the user on their own,
     * while incoming calls are initiated by the caller.
     */
    abstract val isIncoming: Boolean
    val isOutgoing get() = !isIncoming

    /** Phone number of the other party */
    abstract val remoteUser: String

    internal val stateImpl = RxVar(State.WaitingForAnswer)
    val state: RxVal<State> = stateImpl

    /**
     * Stops watching once the state reaches Hangup, then calls onCallCompleted, so the audio hook
     * runs once per call whatever caused the hangup.
     */
    private val stateWatch = stateImpl.observableValue.forEachWhile(
        { log.debug("Call state changed: {}", it); it != State.Hangup },
        { },
        { audio.onCallCompleted() }
    )

    private val listener = object : CallSessionControls.Listener {
        // For incoming calls, acceptance is driven locally, so a remote accept only moves outgoing
        // calls to InProgress.
        override fun onAccepted() {
            if (isOutgoing) {
                stateImpl.value = State.InProgress
            }
        }

        // A remote reject only ends outgoing calls; incoming calls are rejected through local
        // controls.
        override fun onRejected() {
            if (isOutgoing) {
                stateImpl.value = State.Hangup
            }
        }

        override fun onFinished() {
            stateImpl.value = State.Hangup
        }
    }

    init {
        context.sessionControls.listener = listener
        // Outgoing calls claim the audio session at once, while incoming ones wait until they are
        // answered.
        audio.inCall = isOutgoing
    }

    /**
     * Call state and audio mode change events.
     * Emits once per state and then on every audio state change,
     * until the call is hung up. Essentially a shortcut around
     * calling [state] and [CallAudioController.audioStateChanges].
     */
    fun observeChanges(): Observable<Call> {
        // Each state emission restarts the audio stream with a leading Unit, so subscribers get
        // one event per state even before any audio change happens.
        return state.observableValue
                .takeUntil { it == State.Hangup }
                .switchMap { if (it == State.Hangup) Observable.just(Unit) else audio.audioStateChanges.startWith(Unit) }
                .map { this }
    }

    /** Will hangup the call no matter what */
    fun hangup() {
        log.debug("hangup from: {}", RuntimeException().getStackTraceString())
        audio.inCall = false

        // The guard keeps repeated hangups from signalling the session more than once, but inCall
        // is still cleared every time.
        if(stateImpl.value != State.Hangup) {
            stateImpl.value = State.Hangup
            context.sessionControls.hangup(CallSessionControls.HangupReason.dropped)
        }
    }

    /**
     * Tones sent before the call is in progress or after hangup are silently dropped.
     */
    fun sendDTMF(dtmf: String) {
        if (state.value == State.InProgress) {
            context.sessionControls.sendDTMF(dtmf)
        }
    }

    /**
     * Tries to set the [state] value to [newState] if the current
     * state is [expectedState].
     *
     * @return true if the state was set, false otherwise
     */
    protected fun compareAndSetState(expectedState: State, newState: State): Boolean {
        // This is a plain read then write, not atomic, so concurrent callers may both succeed.
        val success = stateImpl.value == expectedState

        if (success) {
            stateImpl.value = newState
        }

        return success
    }

}
