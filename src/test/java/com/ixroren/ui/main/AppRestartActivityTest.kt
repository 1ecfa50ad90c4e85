package com.ixroren.ui.main

import android.app.AlarmManager
import android.view.View
import com.ixroren.ui.SplashActivity
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The restart button closes the app's screens and sets the alarm that opens the splash screen again;
 * the process itself ends 500 ms later (KekuApplication.restart), which the test does not wait for.
 */
@RunWith(RobolectricTestRunner::class)
class AppRestartActivityTest {

    @Test
    fun theButtonRestartsTheApp() {
        val activity = Robolectric.buildActivity(AppRestartActivity::class.java, appIntents.openAppRestartActivity()).setup().get()
        activity.findViewById<View>(R.id.restart_button).performClick()

        // The restart button finishes the screen itself.
        assertTrue(activity.isFinishing)
        // The restart is an alarm; checking the target of its PendingIntent proves the splash
        // screen is what reopens.
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(SplashActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }
}
