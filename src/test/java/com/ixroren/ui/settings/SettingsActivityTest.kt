package com.ixroren.ui.settings

import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceGroup
import android.support.v7.preference.TwoStatePreference
import com.ixroren.KekuApplication
import com.ixroren.settings.Settings
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The settings screen writes a local setting when its switch is tapped. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun PreferenceGroup.find(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val p = getPreference(i)
            if (p.title == title) return p
            if (p is PreferenceGroup) p.find(title)?.let { return it }
        }
        return null
    }

    @Test
    fun switchWritesTheLocalSetting() {
        val settings = Settings(KekuApplication.context)
        settings.askSmartdialQuestions = true
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, appIntents.openSettingsActivity()).setup().get()
        ShadowLooper.idleMainLooper()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsActivity.SettingsFragment

        val switch = fragment.preferenceScreen.find(activity.getString(R.string.settings_ask_smartdial_questions)) as TwoStatePreference
        switch.performClick()

        assertEquals(false, settings.askSmartdialQuestions)
    }
}
