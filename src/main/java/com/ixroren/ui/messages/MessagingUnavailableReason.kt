/*
 * Explains why SMS can't be sent to a number. detect turns rate flags into a reason, or null when
 * messaging is available, and each reason renders its own HTML description.
 */
package com.ixroren.ui.messages

import android.content.Context

import com.ixroren.KekuApplication
import com.ixroren.api.struct.Rates
import com.ixroren.ui.utils.html.KekuSpansProcessor
import com.ixroren.utils.getHtmlString

import org.Keku.R

sealed class MessagingUnavailableReason {
    abstract fun getHtmlDescription(context: Context): CharSequence

    object UnsupportedNumber : MessagingUnavailableReason() {
        override fun getHtmlDescription(context: Context): CharSequence {
            return context.getHtmlString(R.string.messaging_to_this_number_not_supported)
        }
    }

    class VirtualNumberRequired(
            val callerId: String?
    ) : MessagingUnavailableReason() {
        override fun getHtmlDescription(context: Context): CharSequence {
            // A null caller ID is formatted as an empty string. Only this reason runs its text
            // through the span processor.
            val string = context.getHtmlString(R.string.virtual_number_required, callerId ?: "")
            return KekuSpansProcessor.apply(context, string)
        }
    }

    companion object {
        /**
         * A local number takes precedence and yields UnsupportedNumber even when SMS is also
         * unsupported.
         */
        fun detect(rates: Rates): MessagingUnavailableReason? {
            return if (rates.isLocalNumber) {
                UnsupportedNumber
            } else if (rates.isSmsSupported.not()) {
                VirtualNumberRequired(KekuApplication.keku.userSettings.callerId)
            } else {
                null
            }
        }
    }
}
