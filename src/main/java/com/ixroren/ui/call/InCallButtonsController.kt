/*
 * Holds the mute, speaker and dialpad states of the call buttons as RxVars that all start false.
 * Clicks change them only while enabled is true. bind subscribes to each state on the GUI thread:
 * the button's look is redrawn, and the value goes to the call's audio or, for the dialpad, to the
 * callback the screen passes in. The screen updates enabled from proximity readings and at
 * hang-up.
 */
package com.ixroren.ui.call

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixroren.core.calls.Call
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.utils.guiThreadScheduler
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar

import org.Keku.R

/**
 * parent is the in-call controls container; every button and label below is looked up inside it.
 */
class InCallButtonsController(val parent: View) {
    val freeCallMicImage: ImageView =
            castRequiredViewOrThrow(R.id.free_call_mic_image, parent.findViewById(R.id.free_call_mic_image), ImageView::class)
    val freeCallSpeakerImage: ImageView =
            castRequiredViewOrThrow(R.id.free_call_speaker_image, parent.findViewById(R.id.free_call_speaker_image), ImageView::class)
    val inCallDialpadImage: ImageView =
            castRequiredViewOrThrow(R.id.in_call_dialpad_image, parent.findViewById(R.id.in_call_dialpad_image), ImageView::class)

    val microphoneMuteButton: View =
            castRequiredViewOrThrow(R.id.free_call_mic_button, parent.findViewById(R.id.free_call_mic_button), View::class)
    val freeCallSpeakerButton: View =
            castRequiredViewOrThrow(R.id.free_call_speaker_button, parent.findViewById(R.id.free_call_speaker_button), View::class)
    val inCallDialpadButton: LinearLayout =
            castRequiredViewOrThrow(R.id.in_call_dialpad_button, parent.findViewById(R.id.in_call_dialpad_button), LinearLayout::class)

    val freeCallMicText: TextView =
            castRequiredViewOrThrow(R.id.free_call_mic_text, parent.findViewById(R.id.free_call_mic_text), TextView::class)
    val freeCallSpeakerText: TextView =
            castRequiredViewOrThrow(R.id.free_call_speaker_text, parent.findViewById(R.id.free_call_speaker_text), TextView::class)
    val inCallDialpadText: TextView =
            castRequiredViewOrThrow(R.id.in_call_dialpad_text, parent.findViewById(R.id.in_call_dialpad_text), TextView::class)

    private val muteOnImpl = RxVar(false)
    private val speakerOnImpl = RxVar(false)
    private val dialpadOnImpl = RxVar(false)

    /**
     * Exposed as read-only values, so outside code can only change the dialpad, and only through
     * hideDialpad.
     */
    val muteOn: RxVal<Boolean> get() = muteOnImpl
    val speakerOn: RxVal<Boolean> get() = speakerOnImpl
    val dialpadOn: RxVal<Boolean> get() = dialpadOnImpl

    /**
     * Only checked by the click listeners; it does not change how the buttons look.
     */
    var enabled: Boolean = true

    /**
     * The only way to close the dialpad, because its button only ever sets the state to true.
     */
    fun hideDialpad() {
        dialpadOnImpl.value = false
    }

    fun bind(call: Call, setDialpadVisible: (Boolean) -> Unit) {
        // The rendering touches views, hence the switch to the GUI thread. The new mute state is
        // then written to the call's audio.
        muteOn.observableValue
                .observeOn(guiThreadScheduler)
                .subscribe { muted ->
                    renderMuteState(muted)

                    call.audio.isMicrophoneMuted = muted
                }

        speakerOn.observableValue
                .observeOn(guiThreadScheduler)
                .subscribe { speakerOn ->
                    renderSpeakerState(speakerOn)

                    call.audio.isLoudspeakerOn = speakerOn
                }

        // Instead of touching call audio, dialpad changes go to the callback, which shows or hides
        // the dialpad view.
        dialpadOn.observableValue
                .observeOn(guiThreadScheduler)
                .subscribe { dialpadOn ->
                    renderDialpadState(dialpadOn)

                    setDialpadVisible(dialpadOn)
                }

        // Mute and speaker flip on each enabled click, so two clicks restore the earlier state.
        microphoneMuteButton.setOnClickListener {
            if (enabled) {
                muteOnImpl.value = !muteOnImpl.value
            }
        }

        freeCallSpeakerButton.setOnClickListener {
            if (enabled) {
                speakerOnImpl.value = !speakerOnImpl.value
            }
        }

        // Always opens the dialpad; a click while it is open changes nothing.
        inCallDialpadButton.setOnClickListener {
            if (enabled) {
                dialpadOnImpl.value = true
            }
        }
    }

    /**
     * Each render method switches its button between an active look (highlight background, active
     * icon, white text) and a plain look (transparent background, normal icon, black text).
     */
    private fun renderMuteState(muteOn: Boolean) {
        if (muteOn) {
            microphoneMuteButton.setBackgroundColor(Color.parseColor("#d33d6c"))
            freeCallMicImage.setImageResource(R.drawable.bttn_mute_active)
            freeCallMicText.setTextColor(Color.WHITE)
        } else {
            microphoneMuteButton.setBackgroundColor(Color.TRANSPARENT)
            freeCallMicImage.setImageResource(R.drawable.bttn_mute)
            freeCallMicText.setTextColor(Color.BLACK)
        }
    }

    private fun renderSpeakerState(speakerOn: Boolean) {
        if (speakerOn) {
            freeCallSpeakerButton.setBackgroundColor(Color.parseColor("#d33d6c"))
            freeCallSpeakerImage.setImageResource(R.drawable.bttn_speaker_active)
            freeCallSpeakerText.setTextColor(Color.WHITE)
        } else {
            freeCallSpeakerButton.setBackgroundColor(Color.TRANSPARENT)
            freeCallSpeakerImage.setImageResource(R.drawable.bttn_speaker)
            freeCallSpeakerText.setTextColor(Color.BLACK)
        }
    }

    private fun renderDialpadState(dialpadOn: Boolean) {
        if (dialpadOn) {
            inCallDialpadButton.setBackgroundColor(Color.parseColor("#d33d6c"))
            inCallDialpadImage.setImageResource(R.drawable.bttn_dialpad_active)
            inCallDialpadText.setTextColor(Color.WHITE)
        } else {
            inCallDialpadButton.setBackgroundColor(Color.TRANSPARENT)
            inCallDialpadImage.setImageResource(R.drawable.bttn_dialpad)
            inCallDialpadText.setTextColor(Color.BLACK)
        }
    }
}
