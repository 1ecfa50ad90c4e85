/*
 * Upgrades a stored SharedPreferences settings file one version step at a time until it reaches
 * currentVersion, and records each version it reaches under a reserved key. The public entry
 * builds the settings wrapper and takes its raw preferences. The internal overload reads the
 * stored version, then loops: it picks each step by its old version and saves the new number only
 * after that step returns. Most steps edit raw keys directly. The step to version 3 also looks up
 * a country in the sync database. An exception that escapes a step stops the loop and leaves the
 * stored version where it was.
 */
package com.ixroren.settings

import android.content.Context
import android.content.SharedPreferences
import android.support.annotation.VisibleForTesting
import com.ixroren.core.model.type.ContactId
import com.ixroren.core.model.type.CountryISO
import com.ixroren.service.db.ServSyncDb
import com.ixroren.service.db.ServSyncDbHandler
import com.ixroren.ui.main.MainTab
import org.slf4j.Logger

/**
 * Responsible for inspecting a given settings file, upgrading it as necessary based on its version.
 *
 * To add a new setting upgrade:
 * - create a new upgradeToV<N> method
 * - update what upgradeToNextVersion() does with N
 * - increment currentVersion
 */
object SettingsMigrations {

    private val log: Logger by lazy { com.ixroren.infra.createLogger(SettingsMigrations::class.java) }

    const val currentVersion = 5
    const val settingsFileVersionField = "__VERSION__"

    fun apply(context: Context) {
        val settings = SettingsImpl(context)
        val rawPreferences = settings.preferences
        apply(context, settings, rawPreferences)
    }

    internal fun apply(
            context: Context,
            settings: Settings,
            preferences: SharedPreferences
    ) {
        // A file with no version field is treated as version 1, so every step from V2 onward runs
        // against it.
        var version = preferences.getInt(settingsFileVersionField, 1)

        val needUpgrade = version < currentVersion
        log.debug(
                "Current settings version is {}, application supported version is {}. Is upgrade required? {}",
                version, currentVersion, needUpgrade)

        // The database handle is fetched once, before the loop, even when no upgrade is needed;
        // only the step to version 3 uses it.
        val sdb = ServSyncDbHandler.get(context)

        while (version < currentVersion) {
            val prevVersion = version
            log.debug("Upgrading settings from version {} to version {}", prevVersion, prevVersion + 1)
            try {
                upgradeToNextVersion(prevVersion, settings, preferences, sdb)
            } catch (ex: Exception) {
                log.error("Failed to upgrade settings from version {} to version {}", prevVersion, prevVersion + 1)
                throw ex
            }
            try {
                // The step only counts once it has returned. For example, a stored version of 3
                // runs the 3 to 4 step and then the 4 to 5 step, saving 4 and then 5; if a step
                // throws, it is attempted again on the next call.
                version = prevVersion + 1
                preferences.edit().putInt(settingsFileVersionField, version).apply()
            } catch (ex: Exception) {
                log.error("Failed to upgrade settings from version {} to version {}", version, version + 1)
                throw ex
            }
        }
    }

    @VisibleForTesting
    internal fun upgradeToNextVersion(
            oldVersion: Int,
            settings: Settings,
            rawPreferences: SharedPreferences,
            sdb: ServSyncDb
    ) {
        // An unmapped version only logs an error, and the caller still advances the stored
        // version, so that step is skipped rather than retried.
        when (oldVersion) {
            1                          -> upgradeToV2(settings, rawPreferences)
            2                          -> upgradeToV3(rawPreferences, sdb)
            3                          -> upgradeToV4(rawPreferences)
            4                          -> upgradeToV5(rawPreferences)
            else                       -> log.error("Don't know how to upgrade from version {}", oldVersion)
        }
    }

    private fun upgradeToV2(
            settings: Settings,
            rawPreferences: SharedPreferences
    ) {
        // The push token is cleared unconditionally, before the contact id migration is tried.
        settings.devicePushToken = null

        // Only migrate if the previous value was something sane
        try {
            // The old id was a string. The default "0" and any non-positive number become null. A
            // non-numeric value, or a value that is not a string, throws and is swallowed, which
            // leaves the new setting unchanged.
            val prevVal = rawPreferences.getString("keku_contact_id", "0")
            val longVal = prevVal.toLong()
            settings.idOfKeKuContactInAddressBook =
                    if (longVal > 0) ContactId(longVal)
                    else null
        } catch (ignore: Exception) {
            // Nothing to migrate
        }
    }

    private fun upgradeToV3(
            rawPreferences: SharedPreferences,
            sdb: ServSyncDb
    ) {
        try {
            // The same key is read both through the typed accessor and as a raw string. A numeric
            // string such as "42" is rewritten as the long 42. Any other string is treated as a
            // country ISO code and resolved through the database. A code that cannot be resolved
            // is removed.
            val prefVal = longPreference(rawPreferences, "pref_country_id", 0L)
            val rawVal = rawPreferences.getString("pref_country_id", null) // Country ID used to be a string
            val prevVal = rawVal?.toLongOrNull()
            if (prevVal != null) {
                prefVal.setValue(prevVal)
            } else if (rawVal != null) {
                val cid = sdb.getCountryID(CountryISO.fromRawValue(rawVal))
                if (cid != null) {
                    prefVal.setValue(cid.raw.toInt().toLong())
                } else {
                    // Cannot translate invalid value to anything sensible
                    log.error("Invalid countryId = {}", rawVal)
                    rawPreferences.edit().remove("pref_country_id").apply()
                }
            }
        } catch (ignore: Exception) {
            // Nothing to migrate
        }
    }

    private fun upgradeToV4(
            rawPreferences: SharedPreferences
    ) {
        try {
            val prefVal = rawPreferences.getString("last_opened_tab", null)
            val editor = rawPreferences.edit()

            // The old "Settings" label maps to MyAccount. Any other value, including an absent
            // one, gives null, and putString with null removes the key.
            val v4Val = when (prefVal) {
                "Dialer"    -> MainTab.Dialer
                "SMS"  -> MainTab.SMS
                "Recents"   -> MainTab.Recents
                "Contacts"  -> MainTab.Contacts
                "Settings"  -> MainTab.MyAccount
                else        -> null
            }

            editor
                    .putString("last_opened_tab", v4Val?.tag)
                    .apply()
        } catch (ignore: Exception) {
            // Nothing to migrate
        }
    }

    private fun upgradeToV5(
            rawPreferences: SharedPreferences
    ) {
        // Enable the smartdial questions
        try {
            // This turns the flag on for every file that passes through version 4, overriding any
            // earlier choice.
            rawPreferences.edit().putBoolean("pref_ask_smartdial_questions", true).apply()
        } catch (ignore: Exception) {
            // Nothing to migrate
        }
    }
}
