package com.ixroren.ui.signup

import android.view.View
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The blocked-account screen, whose close button finishes the activity. It needs no server, so it
 * does not extend ServerTestBase.
 */
@RunWith(RobolectricTestRunner::class)
class AccountBlockedActivityTest {

    @Test
    fun closeLeavesTheApp() {
        val activity = Robolectric.buildActivity(AccountBlockedActivity::class.java, appIntents.openAccountBlockedActivity()).setup().get()
        activity.findViewById<View>(R.id.close_button).performClick()
        assertTrue(activity.isFinishing)
    }
}
