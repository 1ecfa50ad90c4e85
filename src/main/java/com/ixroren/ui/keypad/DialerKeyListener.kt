/*
 * Turns keypad buttons into dialed characters: a click emits the key's char, and holding Zero
 * emits '+'; tone playback on touch comes from DtmfKeyTonePlayer.
 */
package com.ixroren.ui.keypad

import android.media.ToneGenerator
import android.view.View

import com.ixroren.ui.call.DtmfKey

import io.reactivex.Emitter

/**
 * Emits a char representing the symbol dialed from the keypad.
 */
class DialerKeyListener constructor(
        dtmfKey: DtmfKey,
        private val emitter: Emitter<Char>,
        toneGenerator: ToneGenerator?
) : DtmfKeyTonePlayer(dtmfKey, toneGenerator), View.OnClickListener, View.OnLongClickListener {

    override fun onClick(v: View?) {
        emitter.onNext(dtmfKey.char)
    }

    override fun onLongClick(v: View?)
            = when (dtmfKey) {
        // Returning true consumes the long press so no '0' click follows; other keys return false.
        DtmfKey.Zero -> { emitter.onNext('+'); true }
        else -> false
    }
}
