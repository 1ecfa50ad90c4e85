package com.ixroren.settings

import android.app.Application
import android.preference.PreferenceManager
import com.ixroren.core.model.type.ContactId
import com.ixroren.ui.main.MainTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The settings whose stored form follows a rule: tab tags, the -1 contact sentinel, the credit URL
 * bound to the credentials it was saved with, and the server address that outlives logout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsImplTest {

    private val settings by lazy { SettingsImpl(RuntimeEnvironment.getApplication()) }
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()) }

    @Test
    fun lastOpenedTab_isStoredByTag_unknownTagReadsNull() {
        settings.lastOpenedTab = MainTab.Recents
        assertEquals("recents", prefs.getString("last_opened_tab", null))
        assertEquals(MainTab.Recents, SettingsImpl(RuntimeEnvironment.getApplication()).lastOpenedTab)

        prefs.edit().putString("last_opened_tab", "Settings").commit()
        assertNull(settings.lastOpenedTab)
    }

    @Test
    fun kekuContactId_nullIsStoredAsMinusOne() {
        settings.idOfKeKuContactInAddressBook = ContactId(7)
        assertEquals(ContactId(7), settings.idOfKeKuContactInAddressBook)

        settings.idOfKeKuContactInAddressBook = null
        assertEquals(-1L, prefs.getLong("keku_contact_id", 0))
        assertNull(settings.idOfKeKuContactInAddressBook)
    }

    @Test
    fun creditUrl_isOnlyReturnedForTheCredentialsItWasSavedWith() {
        settings.login = "12125550100"
        settings.password = "secret"
        settings.creditUrl = "https://pay.example/u1"
        assertEquals("https://pay.example/u1", settings.creditUrl)

        settings.password = "changed"
        assertNull(settings.creditUrl)
    }

    @Test
    fun logout_clearsAccountButKeepsServerAddress() {
        settings.login = "12125550100"
        settings.isCallRecordingEnabled = true
        settings.serverAddress = "http://127.0.0.1:8080/"

        settings.cleanOnLogout()

        assertNull(settings.login)
        assertNull(settings.isCallRecordingEnabled)
        assertEquals("http://127.0.0.1:8080/", settings.serverAddress)
        assertFalse(prefs.contains("pref_usernamekeku_key"))
    }
}
