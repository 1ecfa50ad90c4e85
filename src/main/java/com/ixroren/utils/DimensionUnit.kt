/*
 * Maps each unit to the TypedValue unit constant that Android's dimension APIs expect.
 */
package com.ixroren.utils

import android.util.TypedValue

enum class DimensionUnit(val asAndroid: Int) {
    dp(TypedValue.COMPLEX_UNIT_DIP),
    sp(TypedValue.COMPLEX_UNIT_SP),
    px(TypedValue.COMPLEX_UNIT_PX);
}
