/*
 * Swaps particular URLSpans in a Spannable message for ClickableSpans that run in-app actions
 * instead of opening the URL. It collects every URLSpan and maps the support mail link and the
 * caller-ID selector link to custom spans, keeping all others. Each replaced span goes in at the
 * old span's start, end and flags. A message that is not Spannable is returned unchanged.
 */
package com.ixroren.ui.utils.html

import android.content.Context
import android.text.Spannable
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.ui.settings.callerid.CallerIdSelectorActivity
import com.ixroren.utils.TechInfoHelper

object KekuSpansProcessor {

    fun <T : CharSequence> apply(
            context: Context,
            message: T,
            onClickableSpanClicked: () -> Unit = {}
    ): T {
        (message as? Spannable)?.run {
            val spans = getSpans(0, length, URLSpan::class.java)
            // Matching is on the exact URL string, so any variation in the link falls through to
            // the original span.
            val newSpans = spans.map {
                when (it.url) {
                    "mailto:support@mail.example" -> mailToSupportKekuComSpan(context, onClickableSpanClicked)
                    "keku://callerIdSelector" -> changeYourCallerIdSpan(context, onClickableSpanClicked)
                    else -> it
                }
            }
            for ((previous, next) in spans.zip(newSpans)) {
                // Unmatched links map to the same instance, so this identity check leaves them in
                // place.
                if (previous === next) continue
                // Range and flags are read before removeSpan, because a removed span no longer
                // reports its position.
                val spanStart = getSpanStart(previous)
                val spanEnd = getSpanEnd(previous)
                val spanFlags = getSpanFlags(previous)
                removeSpan(previous)
                setSpan(next, spanStart, spanEnd, spanFlags)
            }
        }
        return message
    }

    private fun mailToSupportKekuComSpan(context: Context, onClickableSpanClicked: () -> Unit): ClickableSpan =
            object : ClickableSpan() {
                override fun onClick(widget: View?) {
                    // The report is sent only from that activity type; from any other context,
                    // only the callback runs.
                    if (context is AppCompatKekuActivity) {
                        TechInfoHelper.sendReport(context)
                    }
                    onClickableSpanClicked()
                }
            }

    private fun changeYourCallerIdSpan(context: Context, onClickableSpanClicked: () -> Unit): ClickableSpan =
            object : ClickableSpan() {
                override fun onClick(widget: View?) {
                    // The selector is started through the activity's navigation, so, as with the
                    // report, any other context runs only the callback.
                    if (context is AppCompatKekuActivity) {
                        CallerIdSelectorActivity.Contract.startSelectCallerIdActivity(context.navigation)
                    }
                    onClickableSpanClicked()
                }
            }
}
