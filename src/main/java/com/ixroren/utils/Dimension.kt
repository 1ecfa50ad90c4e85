package com.ixroren.utils

import android.content.Context
import android.util.TypedValue

/**
 * A size in the given unit (16.dp, 12.sp, 4.px); it converts to pixels with the context's display
 * metrics, toPx truncating to whole pixels.
 */
class Dimension(val value: Int, val unit: DimensionUnit) {

    fun toPxPrecisely(context: Context): Float =
            TypedValue.applyDimension(unit.asAndroid, value.toFloat(), context.resources.displayMetrics)

    /**
     * toInt truncates: 3 dp at density 1.5 is 4.5 px, which becomes 4.
     */
    fun toPx(context: Context): Int = toPxPrecisely(context).toInt()
}
