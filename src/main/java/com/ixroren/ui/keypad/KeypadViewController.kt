/*
 * Binds the twelve keypad buttons found under a parent view to DtmfKeys and exposes two shared
 * streams over them. dtmfKeysStream plays a tone and emits the key on each touch-down;
 * dialerInputStream emits typed chars from clicks and long presses, with an optional tone. Each
 * stream installs its listeners when first subscribed, and through share() clears the touch
 * listeners once the last subscriber leaves. Both streams set the same touch listener slot on each
 * button, so subscribing to one replaces the other's touch handling.
 */
package com.ixroren.ui.keypad

import android.app.Activity
import android.media.ToneGenerator
import android.view.View
import android.widget.TableRow

import com.ixroren.ui.call.DtmfKey
import com.ixroren.ui.utils.castRequiredViewOrThrow

import io.reactivex.Observable

import org.Keku.R

class KeypadViewController(parent: View) {

    /**
     * Uses the window's decor view as parent, so button ids are looked up across the whole
     * activity layout.
     */
    constructor(activity: Activity) : this(activity.window.decorView)

    /**
     * Views are looked up once when the controller is built; later layout changes are not seen.
     */
    private val button1 = castRequiredViewOrThrow(R.id.Button01, parent.findViewById<View>(R.id.Button01), View::class)
    private val button2 = castRequiredViewOrThrow(R.id.Button02, parent.findViewById<View>(R.id.Button02), View::class)
    private val button3 = castRequiredViewOrThrow(R.id.Button03, parent.findViewById<View>(R.id.Button03), View::class)
    private val button4 = castRequiredViewOrThrow(R.id.Button04, parent.findViewById<View>(R.id.Button04), View::class)
    private val button5 = castRequiredViewOrThrow(R.id.Button05, parent.findViewById<View>(R.id.Button05), View::class)
    private val button6 = castRequiredViewOrThrow(R.id.Button06, parent.findViewById<View>(R.id.Button06), View::class)
    private val button7 = castRequiredViewOrThrow(R.id.Button07, parent.findViewById<View>(R.id.Button07), View::class)
    private val button8 = castRequiredViewOrThrow(R.id.Button08, parent.findViewById<View>(R.id.Button08), View::class)
    private val button9 = castRequiredViewOrThrow(R.id.Button09, parent.findViewById<View>(R.id.Button09), View::class)
    private val button0 = castRequiredViewOrThrow(R.id.Button00, parent.findViewById<View>(R.id.Button00), View::class)
    private val buttonAsterisk = castRequiredViewOrThrow(R.id.ButtonStar, parent.findViewById<View>(R.id.ButtonStar), View::class)
    private val buttonPound = castRequiredViewOrThrow(R.id.ButtonHash, parent.findViewById<View>(R.id.ButtonHash), View::class)
    /**
     * Public, unlike the buttons, and requested as a TableRow rather than a plain View.
     */
    val footerRow = castRequiredViewOrThrow(R.id.footer_row, parent.findViewById<View>(R.id.footer_row), TableRow::class)

    /**
     * Both streams iterate this map, so a key missing from it gets no listener.
     */
    internal val buttons
            = mapOf(
            DtmfKey.Zero to button0,
            DtmfKey.One to button1,
            DtmfKey.Two to button2,
            DtmfKey.Three to button3,
            DtmfKey.Four to button4,
            DtmfKey.Five to button5,
            DtmfKey.Six to button6,
            DtmfKey.Seven to button7,
            DtmfKey.Eight to button8,
            DtmfKey.Nine to button9,
            DtmfKey.Asterisk to buttonAsterisk,
            DtmfKey.Pound to buttonPound)

    fun dtmfKeysStream(toneGenerator: ToneGenerator)
            = Observable.create<DtmfKey> { emitter ->

        buttons.forEach {

            // A fresh listener per key per subscription, all sharing one emitter, so each
            // touch-down emits that key.
            val listener = DtmfKeyListener(it.key, emitter, toneGenerator)
            it.value.setOnTouchListener(listener)
        }
        // Runs when the shared stream is disposed.
        emitter.setCancellable {

            buttons.values.forEach { it.setOnTouchListener(null) }
        }
    }.share()

    fun dialerInputStream(toneGenerator: ToneGenerator? = null)
            = Observable.create<Char> { emitter ->

        buttons.forEach {

            val listener = DialerKeyListener(it.key, emitter, toneGenerator)
            it.value.setOnTouchListener(listener)
            // One listener object serves click and long click.
            it.value.setOnClickListener(listener)
            it.value.setOnLongClickListener(listener)
        }
        emitter.setCancellable {

            buttons.values.forEach { it.setOnTouchListener(null) }
        }
    }.share()
}
