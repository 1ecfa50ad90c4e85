package com.ixroren.ui.settings

import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceGroup
import android.support.v7.preference.TwoStatePreference
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.await
import com.ixroren.api.http.request.v1.user.SetAutoRechargeState
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.settings.Settings
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The settings screen shows the account settings the server holds and writes a local setting when its switch is tapped. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : ServerTestBase() {

    /**
     * Searches depth-first, so a preference inside a nested group such as a category is found too.
     * It returns the first title match, or null when no preference has that title.
     */
    private fun PreferenceGroup.find(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val p = getPreference(i)
            if (p.title == title) return p
            if (p is PreferenceGroup) p.find(title)?.let { return it }
        }
        return null
    }

    @Test
    fun showsTheServersAutomaticRechargeAmount() {
        signedIn(server, "+12015550185")
        // Sets the amount on the server before the screen opens, so the value the screen shows can
        // only have come from the server.
        KekuApplication.keku.apiClient.execute(SetAutoRechargeState(20)).await()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, appIntents.openSettingsActivity()).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsActivity.SettingsFragment

        val recharge = fragment.preferenceScreen.find(activity.getString(R.string.settings_automatic_recharge)) as ListPreference
        // The server value arrives asynchronously, so the test polls until the list holds "20" and
        // only then checks the summary.
        waitUntil { recharge.value == "20" }
        assertEquals("$20", recharge.summary.toString())
    }

    @Test
    fun switchWritesTheLocalSetting() {
        val settings = Settings(KekuApplication.context)
        settings.askSmartdialQuestions = true
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, appIntents.openSettingsActivity()).setup().get()
        // Runs the work posted to the main looper during setup before the fragment is looked up.
        ShadowLooper.idleMainLooper()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsActivity.SettingsFragment

        val switch = fragment.preferenceScreen.find(activity.getString(R.string.settings_ask_smartdial_questions)) as TwoStatePreference
        // The stored value was set to true before the screen opened, so one click must write
        // false.
        switch.performClick()

        assertEquals(false, settings.askSmartdialQuestions)
    }
}
