package com.ixroren.ui.main

import android.view.View
import android.widget.Button
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The restart itself ends the process (KekuApplication.restart), so only the screen is checked. */
@RunWith(RobolectricTestRunner::class)
class AppRestartActivityTest {

    @Test
    fun offersTheRestart() {
        val activity = Robolectric.buildActivity(AppRestartActivity::class.java, appIntents.openAppRestartActivity()).setup().get()
        val restartButton = activity.findViewById<Button>(R.id.restart_button)
        assertEquals(View.VISIBLE, restartButton.visibility)
        assertEquals(activity.getString(R.string.restart_app), restartButton.text.toString())
    }
}
