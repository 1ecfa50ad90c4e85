/*
 * Draws a button with a fixed red circle behind its text and, when animation is enabled, a
 * translucent red ring that grows and shrinks between two radii. Each frame moves the radius and
 * calls invalidate, so drawing keeps looping until animation is turned off.
 */
package com.ixroren.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

internal class PulseButton(
    context: Context,
    attrs: AttributeSet
) : AppCompatButton(context, attrs) {

    /**
     * These radii are raw pixels and are not scaled by screen density.
     */
    private val radiusMin = 100f
    private val radiusMax = 180f

    private var animationEnabled = false
    private var invertPaint = false

    private var radius = radiusMin
    private val circlePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { color = Color.RED }

    private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { color = Color.RED.getColorWithAlpha(0.4F) }

    /**
     * The circles are centered on the measured size, so the view must be measured before it is
     * drawn.
     */
    override fun onDraw(canvas: Canvas) {
        val xPos = measuredWidth / 2
        val yPos = measuredHeight / 2

        canvas.drawCircle(xPos.toFloat(), yPos.toFloat(), radiusMin, circlePaint)

        if (animationEnabled) {
            when {
                // At 180 the direction flips to shrinking, and at 100 it flips back to growing.
                radius >= radiusMax -> {
                    invertPaint = true
                }
                radius <= radiusMin -> {
                    invertPaint = false
                }
            }

            canvas.drawCircle(xPos.toFloat(), yPos.toFloat(), radius, backgroundPaint)
            // A 0.5 step takes 160 frames to go from 100 to 180, so a full pulse lasts 320 frames.
            radius = if (invertPaint) radius - 0.5f else radius + 0.5f

            // Calling invalidate inside onDraw schedules the next frame and drives the animation.
            invalidate()
        }
        // The superclass draws last, so the button's text appears on top of both circles.
        super.onDraw(canvas)
    }

    fun setAnimationEnabled(enabled: Boolean) {
        animationEnabled = enabled
        invalidate()
    }

    /**
     * Scales the existing alpha, for example opaque red gives 255 × 0.4 = 102, and keeps the RGB
     * values unchanged.
     */
    private fun Int.getColorWithAlpha(ratio: Float): Int {
        val newColor: Int
        val alpha = Math.round(Color.alpha(this) * ratio)
        val r = Color.red(this)
        val g = Color.green(this)
        val b = Color.blue(this)
        newColor = Color.argb(alpha, r, g, b)
        return newColor
    }
}
