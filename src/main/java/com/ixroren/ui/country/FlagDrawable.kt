/*
 * Draws a country's flag bitmap as a rounded rectangle with a black outline. The bitmap is loaded
 * once at construction and wrapped in a BitmapShader, so the flag paint fills whatever rectangle
 * onBoundsChange last stored. draw paints the flag first and then the border over it, with the
 * same corner radius. Alpha, color filter, bitmap filtering and dither settings change only the
 * flag paint, never the border.
 */
package com.ixroren.ui.country

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat

import com.ixroren.core.model.type.CountryId
import com.ixroren.core.model.type.getFlagDrawable
import com.ixroren.utils.dp

class FlagDrawable(
    context: Context,
    countryId: CountryId
) : Drawable() {
    /**
     * The cast assumes the flag resource resolves to a BitmapDrawable; any other drawable type
     * throws ClassCastException during construction.
     */
    val bitmap: Bitmap = (ContextCompat.getDrawable(context, countryId.getFlagDrawable(
            context
    )) as BitmapDrawable).bitmap
    private val cornerRadius: Float = 2.dp.toPxPrecisely(context)
    private val flagPaint: Paint = Paint().apply {
        isAntiAlias = true
        isDither = true
        // With no local matrix the shader places the bitmap unscaled from the canvas origin; CLAMP
        // stretches edge pixels wherever the rectangle reaches past the bitmap.
        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }
    private val drawableRect: RectF = RectF()
    private var bitmapWidth: Int = bitmap.width
    private var bitmapHeight: Int = bitmap.height

    private val borderPaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        // Stroke width stays at its default of zero, which draws a hairline.
        style = Paint.Style.STROKE
        color = Color.BLACK
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(drawableRect, cornerRadius, cornerRadius, flagPaint)
        canvas.drawRoundRect(drawableRect, cornerRadius, cornerRadius, borderPaint)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Until bounds are set this rectangle stays empty, so draw paints nothing.
        drawableRect.set(bounds)
    }

    override fun setAlpha(alpha: Int) {
        // Invalidates only on a real change, avoiding needless redraws.
        if (flagPaint.alpha != alpha) {
            flagPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        flagPaint.colorFilter = colorFilter
    }

    /**
     * Intrinsic size is the bitmap's pixel size, matching the unscaled shader.
     */
    override fun getIntrinsicWidth(): Int {
        return bitmapWidth
    }

    override fun getIntrinsicHeight(): Int {
        return bitmapHeight
    }

    fun setAntiAlias(aa: Boolean) {
        flagPaint.isAntiAlias = aa
        invalidateSelf()
    }

    override fun setFilterBitmap(filter: Boolean) {
        flagPaint.isFilterBitmap = filter
        invalidateSelf()
    }

    override fun setDither(dither: Boolean) {
        flagPaint.isDither = dither
        invalidateSelf()
    }

    @Suppress("OverridingDeprecatedMember")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

}
