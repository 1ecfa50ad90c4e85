package com.ixroren.settings

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.ixroren.core.model.type.ContactId
import com.ixroren.ui.main.MainTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * SettingsMigrations on preference files left by older installs (v1 has no version field).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsMigrationsTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var settings: SettingsImpl
    private lateinit var prefs: SharedPreferences

    @Before
    fun setUp() {
        settings = SettingsImpl(context)
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
    }

    @Test
    fun v1File_isUpgradedStepByStepToV5() {
        // Without a version field the file counts as v1, so every step runs.
        prefs.edit()
                .putString("keku_contact_id", "42")
                .putString("pref_country_id", "US")
                .putString("last_opened_tab", "Settings")
                .putString("c2dm_registration_id", "old-gcm-token")
                .putBoolean("pref_ask_smartdial_questions", false)
                .commit()

        SettingsMigrations.apply(context)

        // The version field reads 0 when absent and is 5 after the upgrade.
        assertEquals(5, prefs.getInt(SettingsMigrations.settingsFileVersionField, 0))
        // The push token of a v1 file is not carried over.
        assertNull(settings.devicePushToken)
        // The contact id, stored as a string, reads back as ContactId 42.
        assertEquals(ContactId(42), settings.idOfKeKuContactInAddressBook)
        // The country ISO string is replaced by a numeric id stored as a Long.
        assertEquals(223L, prefs.getLong("pref_country_id", 0))
        // The old tag "Settings" becomes the My account tab; without migration it would read as
        // null.
        assertEquals(MainTab.MyAccount, settings.lastOpenedTab)
        // The stored false is reset, so the questions are asked again.
        assertTrue(settings.askSmartdialQuestions)
    }

    @Test
    fun v2File_unknownCountryAndTabAreDropped_earlierStepsDoNotRerun() {
        prefs.edit()
                .putInt(SettingsMigrations.settingsFileVersionField, 2)
                .putString("pref_country_id", "ZZ")
                .putString("last_opened_tab", "Favourites")
                .putString("c2dm_registration_id", "token")
                .commit()

        SettingsMigrations.apply(context)

        // A country or tab that cannot be mapped is removed rather than kept with its old value.
        assertFalse(prefs.contains("pref_country_id"))
        assertFalse(prefs.contains("last_opened_tab"))
        // The steps before v2 do not run again, so this token is kept.
        assertEquals("token", settings.devicePushToken)
    }

    @Test
    fun currentFile_isLeftAlone() {
        prefs.edit()
                .putInt(SettingsMigrations.settingsFileVersionField, SettingsMigrations.currentVersion)
                .putBoolean("pref_ask_smartdial_questions", false)
                .commit()

        SettingsMigrations.apply(context)

        // A file at currentVersion keeps its stored false.
        assertFalse(settings.askSmartdialQuestions)
    }
}
