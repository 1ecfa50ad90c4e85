package com.ixroren

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixroren.api.useServer
import com.ixroren.api.waitUntil
import com.ixroren.stubserver.KekuServer
import com.ixroren.ui.nextScreenOf
import com.ixroren.ui.signup.SignUpActivity
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: the server stand-in on 127.0.0.1, the app's address setting pointing at it, and the manifest's
 * launcher intent under Robolectric; prints what each screen shows. With -Dkeku.phone=<national US number> it goes
 * on through sign-up with the code the stand-in "sent" by SMS, to the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {

    @Test
    fun start() {
        // use closes the server when the block ends, also on a failed assertion or the early
        // return below.
        KekuServer().start().use { server ->
            useServer(server)
            val app = KekuApplication.context
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // single() fails unless the manifest has exactly one launcher activity for the
            // package.
            val splashName = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
            val splash = show(Class.forName(splashName), launcher.setClassName(app, splashName))

            val signUpName = nextScreenOf(splash)
            // The splash screen must lead to sign-up, so the run starts with no account
            // remembered.
            assertEquals(SignUpActivity::class.java.name, signUpName)
            val signUp = show(Class.forName(signUpName), Intent().setClassName(app, signUpName))

            // Without the property the run stops after printing the sign-up screen.
            val phone = System.getProperty("keku.phone") ?: return
            // A national number only. The code is looked up under "+1" + phone below, so the
            // country code input must hold 1.
            signUp.findViewById<EditText>(R.id.phone_number_input).setText(phone)
            signUp.findViewById<View>(R.id.send_sms_button).performClick()
            val codeSection = signUp.findViewById<View>(R.id.verification_code_section)
            // The SMS request completes asynchronously; the code section shows only after it
            // succeeds.
            waitUntil { codeSection.visibility == View.VISIBLE }
            signUp.findViewById<EditText>(R.id.verification_code_input).setText(server.lastCodeSentTo("+1$phone"))
            signUp.findViewById<View>(R.id.verify_button).performClick()
            val mainName = nextScreenOf(signUp)
            // Robolectric does not launch a started activity by itself, so the main screen is
            // built here from its name.
            show(Class.forName(mainName), Intent().setClassName(app, mainName))
        }
    }

    private fun show(screen: Class<*>, intent: Intent): Activity {
        val activity = Robolectric.buildActivity(screen.asSubclass(Activity::class.java), intent).setup().get()
        println("== ${screen.simpleName}")
        printTexts(activity.window.decorView)
        return activity
    }

    private fun printTexts(view: View) {
        // Hidden views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // An empty field prints its hint, as it appears on screen.
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.toString().orEmpty() }
            if (text.isNotBlank()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
