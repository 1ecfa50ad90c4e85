package com.ixroren.ui

import android.app.Activity
import android.content.Intent
import com.ixroren.KekuApplication
import com.ixroren.api.waitUntil
import org.robolectric.Shadows.shadowOf

/** The app's own intents, built from the application as notifications and the launcher do. */
val appIntents: Intents get() = Intents(KekuApplication.context)

/**
 * The class name of the next screen [activity] starts, waiting for the app's work to finish; the
 * system's permission prompt (asked for on the way, left unanswered) is not a screen of the app.
 */
fun nextScreenOf(activity: Activity): String {
    var next: Intent? = null
    waitUntil {
        next = shadowOf(activity).nextStartedActivity?.takeUnless { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        next != null
    }
    return next!!.component!!.className
}
