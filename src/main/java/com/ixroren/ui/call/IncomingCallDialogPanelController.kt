/*
 * Turns a draggable ringing button into a swipe-to-answer control. startRinging starts a shake
 * animation and installs a touch listener that sends down, move and up events to local drag
 * handlers. Those handlers share the touch point and button position captured at drag start, along
 * with the public dragIsInProgress flag. Moving the button right by more than a fifth of the
 * screen width calls onCallAccepted, and moving it left that far calls onCallRejected; either way
 * the drag then ends. The yes and no buttons are visible only while a drag is active.
 */
package com.ixroren.ui.call

import android.app.Activity
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import com.ixroren.infra.logger
import com.ixroren.ui.utils.findRequiredViewById
import org.Keku.R

class IncomingCallDialogPanelController(private val activity : Activity, private val viewRoot: View) {

    private val log by logger()

    /**
     * Set on ACTION_DOWN and cleared by onDragStopped; move events are ignored while it is false.
     */
    var dragIsInProgress = false

    fun startRinging(onCallAccepted : () -> Unit, onCallRejected : () -> Unit ) {
        val wm = activity.windowManager
        val display = wm.defaultDisplay
        val size = Point()
        // getSize fills the point with the display size in pixels; only the width is used, to size
        // the swipe threshold.
        display.getSize(size)
        val screenWidth = size.x

        val ringingDraggableButton = viewRoot.findRequiredViewById<View>(R.id.incoming_call_dialog_ringing_draggable_button)
        val yesButton = viewRoot.findRequiredViewById<View>(R.id.button_dialog_yes_button)
        val noButton = viewRoot.findRequiredViewById<View>(R.id.button_dialog_no_button)
        var initialRingingDragButtonPosition: PointF? = null
        val shake = AnimationUtils.loadAnimation(activity, R.anim.ringing)

        var dragStart : PointF? = null

        fun onDragStarted(dragEvent: MotionEvent) {
            dragIsInProgress = true
            // Kept so onDragStopped can snap the button back, and so the swipe offset is measured
            // from where the drag began.
            initialRingingDragButtonPosition = PointF(ringingDraggableButton.x, ringingDraggableButton.y)
            dragStart = PointF(dragEvent.x, dragEvent.y)
            noButton.visibility = View.VISIBLE
            yesButton.visibility = View.VISIBLE
        }

        fun onDragStopped() {
            dragIsInProgress = false
            initialRingingDragButtonPosition?.let {
                ringingDraggableButton.x = it.x
                ringingDraggableButton.y = it.y
            }
            noButton.visibility = View.INVISIBLE
            yesButton.visibility = View.INVISIBLE
            dragStart = null
            initialRingingDragButtonPosition = null
        }

        fun onButtonMoved(dragEvent: MotionEvent) {
            if (dragIsInProgress) {
                fun calculateAndMoveRingingButtonNewPosition() {
                    // Event coordinates are relative to the button, which itself moves.
                    // Subtracting the first touch point therefore shifts the button by the
                    // finger's displacement: with dragStart.x 40 and an event at 55, the button
                    // moves 15 px right.
                    val newX = ringingDraggableButton.x + (dragEvent.x - dragStart!!.x)
                    val newY = ringingDraggableButton.y + (dragEvent.y - dragStart!!.y)
                    ringingDraggableButton.x = newX
                    ringingDraggableButton.y = newY
                }

                val dragStartLocalValue = dragStart
                val initialRingingDragButtonPositionLocalValue = initialRingingDragButtonPosition
                // Both values are set together on ACTION_DOWN, and this check guards the !! reads
                // in the move function above.
                if (dragStartLocalValue == null || initialRingingDragButtonPositionLocalValue == null) {
                    log.warn("Received drag event while not in dragging state")
                } else {
                    calculateAndMoveRingingButtonNewPosition()
                    // dragging a fifth of the screen width sideways triggers accept or reject
                    val thresholdToProcessDrag = screenWidth / 5
                    // With a screen width of 1080, the integer threshold is 216. An offset of 230
                    // accepts, an offset of -230 rejects, and anything in between keeps dragging.
                    val ringingButtonXOffsetFromInitialPosition = ringingDraggableButton.x - initialRingingDragButtonPositionLocalValue.x
                    val yesButtonTriggered = ringingButtonXOffsetFromInitialPosition > thresholdToProcessDrag
                    val noButtonTriggered = ringingButtonXOffsetFromInitialPosition < -thresholdToProcessDrag
                    when {
                        noButtonTriggered -> {
                            onCallRejected()
                            // Ending the drag here clears dragIsInProgress, so the rest of the
                            // same gesture is ignored and each callback fires at most once per
                            // touch.
                            onDragStopped()
                        }
                        yesButtonTriggered -> {
                            onCallAccepted()
                            onDragStopped()
                        }
                    }
                }

            }
        }

        ringingDraggableButton.startAnimation(shake)
        ringingDraggableButton.setOnTouchListener { _, event ->
            when {
                event.action == MotionEvent.ACTION_DOWN -> onDragStarted(event)
                event.action == MotionEvent.ACTION_UP -> onDragStopped()
                event.action == MotionEvent.ACTION_MOVE -> onButtonMoved(event)
            }
            // Returning true consumes the event, so the button keeps receiving the move and up
            // events of the gesture.
            true
        }
    }
}
