package com.ixroren.utils

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.stubserver.CallerIdRecord
import com.ixroren.ui.openCallerIdSelector
import java.util.zip.ZipInputStream
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The support report: the link of the unexpected-server-error dialog e-mails the zipped logs. */
@RunWith(RobolectricTestRunner::class)
class TechInfoHelperTest : ServerTestBase() {

    @Test
    fun contactSupportLink_startsTheEmailWithTheZippedReport() {
        val login = signedIn(server, "+12015550181").login
        // A caller id added on the server but not verified yet: choosing it fails there.
        synchronized(server.state) { server.account(login)!!.callerIds += CallerIdRecord("+12015550182", verified = false) }
        val (activity, rows) = openCallerIdSelector(2)
        // Picks the row that is not checked, which is the unverified number. single fails the test
        // unless exactly one row is unchecked.
        rows.map { it.findViewById<RadioButton>(R.id.callid_radio) }.single { !it.isChecked }.performClick()
        activity.findViewById<Button>(R.id.callerid_done_button).performClick()

        val expected = activity.getHtmlString(R.string.unexpected_server_error).toString()
        var message: TextView? = null
        // message is assigned inside the loop, so the matching view is kept for the click below.
        waitUntil { message = ShadowDialog.getLatestDialog()?.findViewById(android.R.id.message); message?.text?.toString() == expected }
        (message!!.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.single().onClick(message)

        var chooser: Intent? = null
        // The link starts a chooser. The e-mail intent itself is wrapped in EXTRA_INTENT.
        waitUntil { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        val email = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // message/rfc822 is the MIME type of an e-mail message.
        assertEquals("message/rfc822", email.type)
        val report = email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Not closed: closing the provider's stream trips Robolectric on JDK 17 (java.io not opened to it).
        val zip = ZipInputStream(activity.contentResolver.openInputStream(report))
        // generateSequence stops at the first null, which nextEntry returns at the end of the zip.
        val entries = generateSequence { zip.nextEntry?.name }.toList()
        // The entry names go into the failure message, so a failing run shows what the zip held.
        assertTrue(entries.toString(), entries.any { it.endsWith("build.info") })
    }
}
