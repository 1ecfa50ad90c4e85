package com.ixroren.ui.keypad

import android.annotation.SuppressLint
import android.graphics.Rect
import android.media.ToneGenerator
import android.view.MotionEvent
import android.view.View

import com.ixroren.ui.call.DtmfKey
import com.ixroren.utils.seconds

/**
 * 1. Presses without releasing for >= 5 seconds will cause the receiving device to stop accepting
 * DTMF tones and possibly disconnect.
 *
 * 2. And you should immediately stop the tone when you stop touching the DTMF input.
 *
 * We implement these here.
 */
open class DtmfKeyTonePlayer constructor(
        val dtmfKey: DtmfKey,
        val toneGenerator: ToneGenerator?
) : View.OnTouchListener {

    /**
     * Guards against starting a second tone on a repeated ACTION_DOWN before the first was
     * stopped.
     */
    private var isDtmfStarted: Boolean = false
    private val dtmfTimeout = 5.seconds.toMillis()
    private val viewMeasurer = ViewMeasurer

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent)
            = when {
        // 1. Start dtmf tone immediately when touching the button
        (event.action == MotionEvent.ACTION_DOWN && !isDtmfStarted) -> {

                    // Returns false so the view still handles the press and can fire click and
                    // long-click callbacks.
                    startDtmfTone(); false
                }

        // 2. When the dtmf is playing, stop when outside button or at timeout instant
        (event.action == MotionEvent.ACTION_MOVE) -> {

                    if (isDtmfStarted) {

                        // Event times are in milliseconds since boot; a press down at 1000 is
                        // stopped by the first move at or after 6000.
                        if (event.isOutside(view).or(event.eventTime - event.downTime >= dtmfTimeout)) {

                            // Once stopped, isDtmfStarted is false, so later moves in the same
                            // press do nothing.
                            stopDtmfTone()
                        }
                    }; true
                }

        // 3. Stop the tone when the user stopped touching the button
        (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) -> {

                    // Stopped on every release, even if the tone was already stopped by a move or
                    // timeout.
                    stopDtmfTone(); false
                }
        else -> false
                }

    /**
     * Drawing rect is in the view's own coordinates, matching the event's view-relative x and y.
     */
    private fun MotionEvent.isOutside(view: View)
            = !viewMeasurer.withViewRect(view) { it.contains(x.toInt(), y.toInt()) }

    /**
     * Separated to allow implementation of [DtmfKeyListener] which has to also emit [dtmfKey] at
     * the same time the tone is being played.
     */
    open fun startDtmfTone() {

        isDtmfStarted = true
        toneGenerator?.startTone(dtmfKey.dtmfTone)
    }

    fun stopDtmfTone() {

        isDtmfStarted = false
        toneGenerator?.stopTone()
    }

    private object ViewMeasurer {

        /**
         * One Rect shared by all instances to avoid allocating per move; only safe while touches
         * run on the UI thread.
         */
        var viewRect = Rect()
        fun <T> withViewRect(view: View, user: (Rect) -> T): T {
            view.getDrawingRect(viewRect)
            return user(viewRect)
        }
    }
}
