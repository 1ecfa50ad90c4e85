/*
 * Stores the app's user, SIP and UI state as properties backed by SharedPreferences, with each
 * property reading and writing one or more fixed keys through preference delegates. Most values
 * share the preferences fetched lazily from Settings.getPreferences, but serverAddress uses its
 * own "server" file. sipConnectionDetails and credentials are rebuilt on every read from the
 * stored fields. creditUrl is only returned while the login and password saved with it still match
 * the current ones. cleanOnLogout wipes only the main preferences.
 */
package com.ixroren.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.ixroren.api.struct.SipConnectionDetails
import com.ixroren.core.Credentials
import com.ixroren.core.model.type.ContactId
import com.ixroren.ui.main.MainTab
import com.ixroren.utils.Try
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SettingsImpl(private val context: Context) : Settings {
    private val log: Logger = LoggerFactory.getLogger(SettingsCompat::class.java)

    /**
     * Lazy, so the preferences are not fetched until a property is first read or written.
     */
    internal val preferences: SharedPreferences by lazy { Settings.getPreferences(context) }

    override var login: String? by optionalStringPreference(preferences, "pref_usernamekeku_key")

    override var password: String? by optionalStringPreference(preferences, "pref_passwd_key")

    override var domain: String? by optionalStringPreference(preferences, "pref_domain_key")

    override var callerID: String? by optionalStringPreference(preferences, "pref_caller_id")

    override var turnServer: String? by optionalStringPreference(preferences, "turn_server")

    /**
     * Separate key from login, and sipConnectionDetails pairs this value with the same password as
     * login.
     */
    override var sipLogin: String? by optionalStringPreference(preferences, "pref_username_key")

    override var wasFirstCallMade: Boolean by booleanPreference(preferences, "pref_made_first_call", false)

    override var askSmartdialQuestions: Boolean by booleanPreference(preferences, "pref_ask_smartdial_questions", true)

    /**
     * -1 marks "no contact": a stored -1 reads as null and assigning null writes -1, while
     * ContactId(42) is stored as 42.
     */
    override var idOfKeKuContactInAddressBook: ContactId?
            by longPreference(preferences, "keku_contact_id", -1L).map(
                    { l -> if (l == -1L) null else ContactId(l) },
                    { id -> id?.raw ?: -1L })

    override var appVersion: Int by intPreference(preferences, "pref_version", 0)

    override var appVersionName: String? by optionalStringPreference(preferences, "pref_version_name")

    // The stored URL is only valid for the login and password it was saved with
    override var creditUrl: String? by optionalObjectPreference(preferences,
            { prefs ->
                val creditUrl = prefs.getString("credit_url", null)
                // A missing or empty URL reads as null without checking the stored credentials.
                if (creditUrl.isNullOrEmpty()) null
                else {
                    // These are the login and password copied in by the writer below at the time
                    // the URL was last set.
                    val creditUrlCredentialUsername = prefs.getString("credit_url_username", null)
                    val creditUrlCredentialPassword = prefs.getString("credit_url_password", null)

                    // Every condition must pass: for example, after login changes from "a" to "b",
                    // the old URL still sits in storage but reads as null.
                    if (creditUrlCredentialUsername.isNullOrEmpty()) null
                    else if (creditUrlCredentialPassword.isNullOrEmpty()) null
                    else if (
                            creditUrlCredentialUsername != login ||
                            creditUrlCredentialPassword != password
                    ) null
                    else creditUrl
                }
            },
            { e, v ->
                e
                        .putString("credit_url", v)
                        .putString("credit_url_username", login)
                        .putString("credit_url_password", password)
            })

    override var allowContactUpload: Boolean by booleanPreference(preferences, "pref_allow_contact_upload", true)

    override var internationalCallsThroughKeku: Boolean by booleanPreference(preferences, "pref_outgoing_calls", false)

    override var devicePushToken: String? by optionalStringPreference(preferences, "c2dm_registration_id")

    override var showRedirectInternational: Boolean by booleanPreference(preferences, "pref_show_redirect_international", false)

    override var sipInstanceId: String? by optionalStringPreference(preferences, "sip_instance_id")

    /**
     * Nullable, so "never set" can be told apart from an explicit false.
     */
    override var isCallRecordingEnabled: Boolean? by optionalBooleanPreference(preferences, "enable_call_recording")

    /**
     * Defaults to true until it is first written, and becomes true again once cleanOnLogout clears
     * the main preferences.
     */
    override var isFirstLaunch: Boolean by booleanPreference(preferences, "pref_first_launch", true)

    override var automaticRecharge: Int by intPreference(preferences, "automatic_recharge", 0)

    override var isBalanceNotificationEnabled: Boolean by booleanPreference(preferences, "remaining_balance_notification", true)

    override var lastOpenedTab: MainTab? by optionalObjectPreference(preferences,
            { prefs -> prefs.getString("last_opened_tab", null)?.let {
                // A tag that findByTag rejects is turned into null by Try instead of failing the
                // read.
                Try { MainTab.findByTag(it) }.orNull()
            } },
            { e, v -> e.putString("last_opened_tab", v?.tag) }
    )

    override var sipGateServer: String? by optionalStringPreference(preferences, "sip_gate")

    /**
     * Kept in its own file, so cleanOnLogout leaves it untouched.
     */
    override var serverAddress: String?
            by optionalStringPreference(context.getSharedPreferences("server", Context.MODE_PRIVATE), "server_address")

    override val sipConnectionDetails: SipConnectionDetails?
            get() {
                // Each delegate is read once into a local val, which lets the null checks below
                // smart-cast.
                val domain  = domain
                val sipLogin = sipLogin
                val sipPassword = password

                // Any missing part gives null, but empty strings still pass.
                return if (domain == null || sipLogin == null || sipPassword == null) null
                else SipConnectionDetails(domain, sipLogin, sipPassword)
            }

    override val credentials: Credentials?
            get() {
                val login = login
                val password = password

                return if (login == null || password == null) null
                else Credentials(login, password)
            }

    @SuppressLint("ApplySharedPref")
    override fun cleanOnLogout() {
        // commit writes synchronously, which is why the lint warning is suppressed, and every key
        // in the main file is removed, so each property falls back to its default.
        preferences.edit().clear().commit()
    }
}
