package com.ixroren.ui.call.prompt

import android.graphics.drawable.Drawable

/**
 * Data for one menu row, compared by value across all five fields.
 */
data class CallPromptMenuItem(
    val id: Int,
    val icon: Drawable,
    val title: CharSequence,
    val comment: CharSequence,
    val isEnabled: Boolean
)
