package com.ixroren.ui.settings

import android.content.Intent
import android.os.Bundle
import android.support.v7.preference.PreferenceFragmentCompat

import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.settings.Settings
import com.ixroren.settings.map
import com.ixroren.settings.withDefaultValue
import com.ixroren.ui.utils.settings.action
import com.ixroren.ui.utils.settings.category
import com.ixroren.ui.utils.settings.list
import com.ixroren.ui.utils.settings.screen
import com.ixroren.ui.utils.settings.switch
import com.ixroren.utils.codec.Conversion

import org.Keku.R

/**
 * The app's settings: the account settings kept on the server (UserSettings: automatic recharge,
 * balance notification, call recording) and the local ones (Settings), built with the settings
 * DSL. The account settings are read from the server first, so local edits are sent only after.
 */
class SettingsActivity : AppCompatKekuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // PreferenceFragmentCompat needs a preferenceTheme in the activity's theme.
        setTheme(R.style.SettingsTheme)
        // setTheme has to come before super.onCreate and setContentView for the theme to apply.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Sync starts on every creation, recreations included. The fragment is added only without
        // saved state, because the fragment manager restores it otherwise.
        KekuApplication.keku.userSettings.syncWithServer()
        if (savedInstanceState == null) {
            setCurrentFragment(R.id.settings_container, SettingsFragment())
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val context = requireContext()
            val userSettings = KekuApplication.keku.userSettings
            val settings = Settings(context)
            // The recharge amount is stored as an Int and offered as the strings of the list.
            val rechargeAmount = userSettings.autoRechargeSetting.map(Conversion<Int, String>({ it.toString() }, { it.toInt() }))

            preferenceScreen = screen(R.string.settings_title) {
                category(R.string.settings_account_category) {
                    // Every entry value must parse with toInt, for example "10" is stored as 10. A
                    // value that is not a number would throw in the conversion.
                    list(rechargeAmount) { ->
                        setTitle(R.string.settings_automatic_recharge)
                        setEntries(R.array.automatic_recharge_entries)
                        setEntryValues(R.array.automatic_recharge_values)
                        // For a list preference, %s is replaced with the current entry, so the
                        // summary shows the chosen amount.
                        summary = "%s"
                    }
                    switch(userSettings.balanceNotificationSetting) { ->
                        setTitle(R.string.settings_balance_notification)
                        setSummary(R.string.settings_balance_notification_summary)
                    }
                    // The switch needs a Boolean, and false stands in when the setting has none.
                    switch(userSettings.callRecordingSetting.withDefaultValue(false)) { ->
                        setTitle(R.string.settings_call_recording)
                        setSummary(R.string.settings_call_recording_summary)
                    }
                }
                category(R.string.settings_calls_category) {
                    // These are local Settings properties, passed as property references so each
                    // switch reads and writes the property itself.
                    switch(settings::internationalCallsThroughKeku) { ->
                        setTitle(R.string.settings_international_calls_through_keku)
                    }
                    switch(settings::askSmartdialQuestions) { ->
                        setTitle(R.string.settings_ask_smartdial_questions)
                    }
                    switch(settings::allowContactUpload) { ->
                        setTitle(R.string.settings_allow_contact_upload)
                    }
                }
                category(R.string.settings_security_category) {
                    action({ startActivity(Intent(context, ChangePasswordActivity::class.java)) }) {
                        setTitle(R.string.change_password)
                    }
                }
            }
        }
    }
}
