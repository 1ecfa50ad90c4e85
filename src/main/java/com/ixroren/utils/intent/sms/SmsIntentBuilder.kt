/*
 * Builds a chooser intent for sending an SMS. build joins the recipients into an smsto: URI, puts
 * the body in the sms_body extra of an ACTION_SENDTO intent, and hands it to create. create pairs
 * it with a second SENDTO intent and passes both to IntentBuilder.createOnlyChooserIntent.
 */
package com.ixroren.utils.intent.sms

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixroren.utils.intent.IntentBuilder

object SmsIntentBuilder {
    private var SMS_TYPE = "smsto"
    private var SMS_BODY = "sms_body"

    @JvmStatic
    fun build(context: Context, content: SmsContent, chooserTitle: String): Intent {
        // multiple recipients are separated by ";" in the uri
        val uri = Uri.parse("$SMS_TYPE:${content.recipients.joinToString(";")}")

        val payload = Intent(Intent.ACTION_SENDTO, uri).apply {
            putExtra(SMS_BODY, content.body)
        }

        return create(context, payload, chooserTitle)
    }

    private fun create(context: Context, source: Intent, chooserTitle: CharSequence): Intent {
        // This second intent carries only the scheme and the fixed recipient "0"; the real
        // recipients and body stay in source.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(SMS_TYPE, "0", null))
        return IntentBuilder.createOnlyChooserIntent(context, intent, source, chooserTitle)
    }
}
