package com.ixroren.settings

import android.app.Application
import android.preference.PreferenceManager
import com.ixroren.ui.main.MainTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The settings whose stored form follows a rule: tab tags and the credit URL bound to the
 * credentials it was saved with.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsImplTest {

    private val settings by lazy { SettingsImpl(RuntimeEnvironment.getApplication()) }
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()) }

    @Test
    fun lastOpenedTab_isStoredByTag_unknownTagReadsNull() {
        settings.lastOpenedTab = MainTab.Recents
        // Stored as the tag "recents", not as the enum name.
        assertEquals("recents", prefs.getString("last_opened_tab", null))
        // A fresh instance reads the tab from the preferences, not from a field of the first one.
        assertEquals(MainTab.Recents, SettingsImpl(RuntimeEnvironment.getApplication()).lastOpenedTab)

        prefs.edit().putString("last_opened_tab", "Settings").commit()
        // An unknown tag, here "Settings", reads as null rather than failing.
        assertNull(settings.lastOpenedTab)
    }

    @Test
    fun creditUrl_isOnlyReturnedForTheCredentialsItWasSavedWith() {
        settings.login = "12125550100"
        settings.password = "secret"
        settings.creditUrl = "https://pay.example/u1"
        assertEquals("https://pay.example/u1", settings.creditUrl)

        // Changing only the password is enough to hide the URL saved with the old credentials.
        settings.password = "changed"
        assertNull(settings.creditUrl)
    }

    @Test
    fun oldVersionLogout_clearsTheStoredPassword() {
        val app = RuntimeEnvironment.getApplication()
        org.IxroRen.Settings.setPassword(app, "secret")

        org.IxroRen.Settings.doLogout(app)

        // After logout the password reads as an empty string, not null.
        assertEquals("", org.IxroRen.Settings.getPassword(app))
    }
}
