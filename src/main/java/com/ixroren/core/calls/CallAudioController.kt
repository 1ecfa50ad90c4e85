package com.ixroren.core.calls

import io.reactivex.Observable
import org.joda.time.DateTime

/**
 * Audio controls used by [Call].
 */

interface CallAudioController {

    /** Observes any audio state changes */
    val audioStateChanges: Observable<Unit>

    /**
     * Indicates whether actual audio session is ongoing.
     */
    var inCall: Boolean

    /**
     * Time the audio session began, or null if it has not started.
     */
    val inCallSince: DateTime?

    /**
     * Mutes microphone.
     */
    var isMicrophoneMuted: Boolean

    /**
     * Controls loudspeaker usage.
     */
    var isLoudspeakerOn: Boolean

    /** Hook to be called when the call is completed for any reason. */
    fun onCallCompleted()

}
