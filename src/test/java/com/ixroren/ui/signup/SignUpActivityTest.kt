/*
 * Opens the sign-up screen from the app's own intent under Robolectric and drives it against the
 * test server. Two tests check the country shown by default and that picking a country keeps it
 * even when another country shares its dialling code. The other two enter a local number, ask for
 * a code by SMS, read the code the server sent and type it back or a wrong one. A right code must
 * open the main screen, set the number as caller id and send the device push token to the server;
 * a wrong one must show the wrong-code message in a dialog.
 */
package com.ixroren.ui.signup

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.waitUntil
import com.ixroren.core.model.type.CountryISO
import com.ixroren.ui.appIntents
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.nextScreenOf
import com.ixroren.ui.utils.MaskedEditText
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The sign-up screen, opened as the splash opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest : ServerTestBase() {

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun launchSignUp() = Robolectric.buildActivity(SignUpActivity::class.java, appIntents.openSignUpActivity()).setup().get()

    @Test
    fun showsTheCountryAndTheNumberInput() {
        val activity = launchSignUp()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("United States", activity.findViewById<TextView>(R.id.country_button).text.toString())
        // removePrefix lets the field show the code with or without a leading "+".
        assertEquals("1", activity.findViewById<EditText>(R.id.country_code_input).text.toString().removePrefix("+"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.phone_number_input).visibility)
    }

    @Test
    fun aChosenCountryIsKept_whenAnotherCountryHasItsCode() {
        val activity = launchSignUp()
        val countries = KekuApplication.keku.countryRepository
        activity.onCountrySelected(countries.findCountryByISO(CountryISO.fromRawValue("UK"))!!)
        // Canada shares code 1 with the United States, so the button must still read Canada and
        // not fall back to the other country with that code.
        activity.onCountrySelected(countries.findCountryByISO(CountryISO.CA)!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Canada", activity.findViewById<TextView>(R.id.country_button).text.toString())
        assertEquals("1", activity.findViewById<EditText>(R.id.country_code_input).text.toString().removePrefix("+"))
    }

    @Test
    fun codeBySms_signsUpWithTheNumberAsCallerIdAndOpensTheMainScreen() {
        // Set before launch so the token exists when the login happens.
        FirebaseInstanceId.getInstance().setToken("fcm-token-131")
        val activity = launchSignUp()
        // Ten local digits; with the default code 1 the server sees +12015550131.
        activity.findViewById<MaskedEditText>(R.id.phone_number_input).setText("2015550131")
        activity.findViewById<View>(R.id.send_sms_button).performClick()

        val codeSection = activity.findViewById<View>(R.id.verification_code_section)
        waitUntil { codeSection.visibility == View.VISIBLE }
        // Types back the exact code the server sent to the full number.
        activity.findViewById<EditText>(R.id.verification_code_input).setText(server.lastCodeSentTo("+12015550131"))
        activity.findViewById<View>(R.id.verify_button).performClick()

        assertEquals(MainActivity::class.java.name, nextScreenOf(activity))
        val credentials = KekuApplication.keku.credentials!!
        assertEquals("+12015550131", KekuApplication.keku.userSettings.callerId)
        // the device's push token reaches the server once the login succeeds
        waitUntil { synchronized(server.state) { "fcm-token-131" in server.account(credentials.login)!!.deviceTokens } }
    }

    @Test
    fun wrongCode_isRefusedWithAMessage() {
        val activity = launchSignUp()
        activity.findViewById<MaskedEditText>(R.id.phone_number_input).setText("2015550132")
        activity.findViewById<View>(R.id.send_sms_button).performClick()
        waitUntil { activity.findViewById<View>(R.id.verification_code_section).visibility == View.VISIBLE }

        // Always differs from the sent code: "1111" if the server sent "0000", otherwise "0000".
        val wrongCode = if (server.lastCodeSentTo("+12015550132") == "0000") "1111" else "0000"
        activity.findViewById<EditText>(R.id.verification_code_input).setText(wrongCode)
        activity.findViewById<View>(R.id.verify_button).performClick()

        val message = activity.getString(R.string.wrong_verification_code)
        // The latest dialog or its message may still be missing; the safe calls keep waitUntil
        // polling instead of throwing.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }
    }
}
