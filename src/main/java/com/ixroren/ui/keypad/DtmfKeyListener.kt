package com.ixroren.ui.keypad

import android.media.ToneGenerator

import com.ixroren.ui.call.DtmfKey

import io.reactivex.Emitter

/**
 * Emits the [DtmfKey] that is being played while it is being played.
 */
class DtmfKeyListener constructor(
        dtmfKey: DtmfKey,
        private val emitter: Emitter<DtmfKey>,
        toneGenerator: ToneGenerator
) : DtmfKeyTonePlayer(dtmfKey, toneGenerator) {

    /**
     * The key is emitted only after the tone has been started, so subscribers see it while it
     * plays.
     */
    override fun startDtmfTone() {
        super.startDtmfTone()
        emitter.onNext(dtmfKey)
    }
}
