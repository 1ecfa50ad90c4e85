package com.ixroren.ui.settings.callerid.extensions

import android.view.View
import com.ixroren.KekuApplication
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Opened by GreetingInputController without a greeting: the screen starts in recording mode. */
@RunWith(RobolectricTestRunner::class)
class GreetingActivityTest {

    @Test
    fun startsInRecordingModeWithoutAGreeting() {
        val intent = GreetingActivity.Contract.startIntent(KekuApplication.context, GreetingActivity.Input(null))
        val activity = Robolectric.buildActivity(GreetingActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.record_section).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.greeting_player).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.record_new_greeting_button).visibility)
    }
}
