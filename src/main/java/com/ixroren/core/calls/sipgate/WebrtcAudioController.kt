/*
 * Maps a call's audio controls onto Android audio routing through AudioManagerInterface and onto
 * WebRTC microphone muting. It emits Unit on audioStateChanges after each loudspeaker or mute
 * change, and it records when the call first entered the in-call state.
 */
package com.ixroren.core.calls.sipgate

import android.content.Context

import com.ixroren.core.calls.CallAudioController
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService
import com.ixroren.webrtc.WebRtcClient

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.joda.time.DateTime

internal class WebrtcAudioController(
    private val context: Context,
    private val webRtcClient: WebRtcClient
) : CallAudioController {

    /**
     * Set the first time inCall becomes true and never reset, so it keeps the original start time.
     */
    override var inCallSince: DateTime? = null

    private val audioManagerInterface =
        AudioManagerInterface(context.getSystemService(SystemService.AudioManager))

    override var isLoudspeakerOn: Boolean
        get() = audioManagerInterface.sink == AudioManagerInterface.AudioSink.LOUDSPEAKER
        set(value) {
            // true routes audio to the loudspeaker and false to the earpiece-style SPEAKER sink.
            val newSink = when (value) {
                true -> AudioManagerInterface.AudioSink.LOUDSPEAKER
                false -> AudioManagerInterface.AudioSink.SPEAKER
            }

            audioManagerInterface.sink = newSink
            // The signal carries no data, so subscribers reread the getters after each change.
            audioStateSubject.onNext(Unit)
        }

    override var isMicrophoneMuted: Boolean
        get() = webRtcClient.isMuted()
        set(value) {
            webRtcClient.setMuted(value)
            audioStateSubject.onNext(Unit)
        }

    override var inCall: Boolean
        get() = audioManagerInterface.inCall
        set(value) {
            audioManagerInterface.inCall = value

            // Only the first switch into the call sets the timestamp; later toggles keep it.
            if (value && inCallSince == null) {
                inCallSince = DateTime.now()
            }
        }

    override fun onCallCompleted() {
        audioManagerInterface.onCallCompleted()
        // Completes the change stream, so subscribers finish and later setter emissions reach no
        // one.
        audioStateSubject.onComplete()
    }

    /**
     * PublishSubject has no current value: a subscriber sees only changes made after it
     * subscribes.
     */
    private val audioStateSubject = PublishSubject.create<Unit>()

    override val audioStateChanges: Observable<Unit> = audioStateSubject
}
