package com.ixroren.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.ixroren.api.struct.SipConnectionDetails
import com.ixroren.core.Credentials
import com.ixroren.core.model.type.ContactId
import com.ixroren.ui.main.MainTab

/**
 * Every property reads from and writes to the app's default SharedPreferences under the keys
 * below.
 */
interface Settings {
    var login: String?
    var password: String?
    var callerID: String?
    var creditUrl: String?
    var domain: String?
    var isFirstLaunch: Boolean
    var devicePushToken: String?
    var sipLogin: String?
    var sipGateServer: String?
    var turnServer: String?
    var appVersion: Int
    var appVersionName: String?
    var isCallRecordingEnabled: Boolean?
    var wasFirstCallMade: Boolean
    var showRedirectInternational: Boolean
    var sipInstanceId: String?
    val sipConnectionDetails: SipConnectionDetails?
    val credentials: Credentials?
    var idOfKeKuContactInAddressBook: ContactId?
    var automaticRecharge: Int
    var lastOpenedTab: MainTab?
    var internationalCallsThroughKeku: Boolean
    var askSmartdialQuestions: Boolean
    var allowContactUpload: Boolean
    var isBalanceNotificationEnabled: Boolean
    /**
     * The app's server, e.g. "http://127.0.0.1:8080/": when set, every API request (each
     * ApiVersion's base address, the greeting download) and the calls web socket (as ws://) go to
     * its scheme, host and port, keeping their own paths. Null: the addresses the code names.
     * Kept apart from the other settings, so logging out does not clear it.
     */
    var serverAddress: String?

    /**
     * Clears the stored session values when the user logs out.
     */
    fun cleanOnLogout()

    object Keys {
        //@formatter:off
        // keys
        const val PREF_FIRST_LAUNCH = "pref_first_launch"
        const val DOMAIN_KEY = "pref_domain_key"
        const val USERNAME_KEY = "pref_username_key"
        const val USERNAMEKEKU_KEY = "pref_usernamekeku_key"
        const val PASSWD_KEY = "pref_passwd_key"
        const val OUTGOING_CALLS = "pref_outgoing_calls"
        const val CALLER_ID = "pref_caller_id"
        const val COUNTRY_ID = "pref_country_id"
        const val C2DM_REGISTRATION_ID = "c2dm_registration_id"
        const val VERSION_NAME = "pref_version_name"
        const val VERSION = "pref_version"
        const val ENABLE_CALL_RECORDING = "enable_call_recording"
        // Stays set once the first call has been made.
        const val MADE_FIRST_CALL = "pref_made_first_call" /* Flag for remembering if user made first call */
        const val SHOW_REDIRECT_INTERNATIONAL = "pref_show_redirect_international"
        const val CREDIT_URL_USERNAME = "credit_url_username"
        const val CREDIT_URL_PASSWORD = "credit_url_password"
        const val CREDIT_URL = "credit_url"
        const val SIP_INSTANCE_ID = "sip_instance_id"
        const val SIP_GATE = "sip_gate"
        const val TURN_SERVER = "turn_server"
        const val KEKU_CONTACT_ID="keku_contact_id"
        const val AUTOMATIC_RECHARGE="automatic_recharge"
        const val LAST_OPENED_TAB = "last_opened_tab"
        const val ASK_SMARTDIAL_QUESTIONS = "pref_ask_smartdial_questions"
        const val ALLOW_CONTACT_UPLOAD = "pref_allow_contact_upload"
        const val BALANCE_NOTIFICATION = "remaining_balance_notification"
        //@formatter:on
    }

    companion object {
        /**
         * Each call builds a new SettingsImpl; SettingsCompat keeps a single shared one.
         */
        operator fun invoke(context: Context): Settings {
            return SettingsImpl(context)
        }
        
        /**
         * Every instance reads the same default preferences file for the given context.
         */
        internal fun getPreferences(context: Context): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

    }
}
