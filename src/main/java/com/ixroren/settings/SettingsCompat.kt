/*
 * Gives Java callers static access to one lazily created Settings. The first call builds it from
 * the Context passed in, and later calls reuse it and ignore their Context. Each JvmStatic method
 * reads or writes a single property on that shared instance.
 */
package com.ixroren.settings

import android.content.Context
import kotlin.jvm.JvmStatic

object SettingsCompat {
    private var settingsInstance: Settings? = null

    private fun settings(context: Context): Settings {
        if (settingsInstance == null) {
            settingsInstance = Settings(context)
        }
        // Only this method assigns the field, and only with a new Settings, so the non-null
        // assertion holds after the check above.
        return settingsInstance!!
    }

    @JvmStatic
    fun getInstance(context: Context): Settings {
        return settings(context)
    }

    @JvmStatic
    fun setCallerID(context: Context, phoneNumber: String?) {
        settings(context).callerID = phoneNumber
    }

    @JvmStatic
    fun setPassword(context: Context, password: String?) {
        settings(context).password = password
    }

    @JvmStatic
    fun setSipInstanceId(context: Context, sipInstanceId: String?) {
        settings(context).sipInstanceId = sipInstanceId
    }

    @JvmStatic
    fun getLogin(context: Context): String? {
        return settings(context).login
    }

    @JvmStatic
    fun getPassword(context: Context): String? {
        return settings(context).password
    }

    @JvmStatic
    fun getAppVersionName(context: Context): String? {
        return settings(context).appVersionName
    }

    @JvmStatic
    fun getSipInstanceID(context: Context): String? {
        return settings(context).sipInstanceId
    }

}
