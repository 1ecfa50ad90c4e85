/*
 * Helpers for styled text: two private walkers over a spanned string's spans, and a builder that
 * loads a string resource and colors all of it. The coloring happens only on API level N_MR1 and
 * above; on older versions the text comes back without a color span.
 */
@file:JvmName("SpannableExtensionsKt")

package com.ixroren.ui.utils

import android.content.Context
import android.os.Build
import android.support.annotation.ColorRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

private inline fun <reified T : Any> Spanned.foreachSpan(spanAcceptor: (T) -> Unit): Unit {
    for (span in getSpans(0, length, T::class.java)) {
        spanAcceptor(span)
    }
}

private inline fun <reified T : Any, reified U : Any> Spannable.replaceSpans(replacer: (T) -> U): Unit {
    // Collects every pair before any span is removed, so replacing spans does not disturb the
    // array being walked; a replacer that returns the same span leaves it in place.
    val all = getSpans(0, length, T::class.java).map { it to replacer(it) }
    all.forEach {
        val oldSpan = it.first
        val newSpan = it.second
        if (oldSpan !== newSpan) {
            val start = getSpanStart(oldSpan)
            val end = getSpanEnd(oldSpan)
            val flags = getSpanFlags(oldSpan)
            removeSpan(oldSpan)
            setSpan(newSpan, start, end, flags)
        }
    }
}

fun Context.getColorizedText(@StringRes stringRes: Int, @ColorRes colorRes: Int): Spannable {
    return SpannableString(this.getText(stringRes)).apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val color = ForegroundColorSpan(ContextCompat.getColor(this@getColorizedText, colorRes))
            setSpan(color, 0, length, 0)
        }
    }
}
