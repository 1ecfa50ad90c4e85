/*
 * Turns an EmailContent into an email chooser intent. It starts from a SEND intent, which carries
 * the attachment as a stream when there is one. It then types the intent as message/rfc822 and
 * fills in recipients, subject and bodies. Finally it passes the intent to IntentBuilder, so the
 * chooser offers only apps that answer a mailto SENDTO query. Each add step skips empty
 * collections and null or blank text, so a missing field leaves no extra behind.
 */
package com.ixroren.utils.intent.email

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixroren.utils.intent.IntentBuilder
import com.ixroren.utils.intent.IntentUtils

object EmailIntentBuilder {

    private const val EMAIL_INTENT_TYPE = "message/rfc822"
    private const val EXTRA_INTENT_HTML_TEXT = "android.intent.extra.HTML_TEXT"

    @JvmStatic
    fun build(context: Context, content: EmailContent, chooserTitle: String): Intent {
        val sendIntent: Intent
        if (content.attachment == null) {
            sendIntent = Intent(Intent.ACTION_SEND)
        } else {
            sendIntent = IntentUtils.createFileSendIntent(context, content.attachment)
        }
        // The type is set after createFileSendIntent because that call sets none, and it overrides
        // nothing there.
        sendIntent.type = EMAIL_INTENT_TYPE
        addTo(sendIntent, content.to)
        addBcc(sendIntent, content.bcc)
        addSubject(sendIntent, content)
        addText(sendIntent, content)
        addHtmlText(sendIntent, content)
        return create(context, sendIntent, chooserTitle)
    }

    private fun create(context: Context, source: Intent, chooserTitle: CharSequence): Intent {
        return IntentBuilder.createOnlyChooserIntent(
            context,
            Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null)),
            source, chooserTitle
        )
    }

    private fun addTo(emailIntent: Intent, to: Collection<String>) {
        if (to.isEmpty())
            return

        // The recipients are passed as a String array, so a set of two addresses becomes a
        // two-element array.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to.toTypedArray())
    }

    private fun addBcc(emailIntent: Intent, bcc: Collection<String>) {
        if (bcc.isEmpty())
            return
        emailIntent.putExtra(Intent.EXTRA_BCC, bcc.toTypedArray())
    }

    private fun addSubject(emailIntent: Intent, content: EmailContent) {
        // A subject made only of spaces counts as blank and is not added.
        if (isBlank(content.subject))
            return

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, content.subject)
    }

    private fun addText(emailIntent: Intent, content: EmailContent) {
        if (isBlank(content.body))
            return

        emailIntent.putExtra(Intent.EXTRA_TEXT, content.body)
    }

    private fun addHtmlText(emailIntent: Intent, content: EmailContent) {
        if (isBlank(content.htmlBody))
            return

        // The HTML body goes under its own extra key, next to EXTRA_TEXT when both bodies are
        // given.
        emailIntent.putExtra(EXTRA_INTENT_HTML_TEXT, content.htmlBody)
    }

    /**
     * Both overloads treat null, empty and whitespace-only text as blank. The String? overload
     * serves subject and htmlBody, and this one serves the CharSequence body.
     */
    private fun isBlank(str: CharSequence?): Boolean {
        return str == null || str.isBlank()
    }

    private fun isBlank(str: String?): Boolean {
        return str == null || str.isBlank()
    }
}
