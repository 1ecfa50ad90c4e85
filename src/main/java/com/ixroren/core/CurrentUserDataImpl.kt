/*
 * Keeps the current user's data in Settings, with each property reading and writing Settings
 * directly. Setting credentials also reports the login to Crashlytics as the user name.
 */
package com.ixroren.core

import com.crashlytics.android.Crashlytics
import com.ixroren.infra.logger
import com.ixroren.settings.Settings

class CurrentUserDataImpl(private val settings: Settings) : CurrentUserData {

    private val log by logger()

    override var credentials: Credentials?
        get() = settings.credentials
        set(value) {
            settings.login = value?.login
            settings.password = value?.password
            Crashlytics.setUserName(value?.login)
        }

    override var callerId: String?
        get() = settings.callerID
        set(value) {
            val old = settings.callerID
            // A caller ID that is already set can't be cleared with null or an empty string; that
            // attempt is logged as an error with a stack trace and ignored. An equal value writes
            // nothing.
            if (old != null && (value == null || value.isEmpty())) {
                log.error("Trying to unset callerid from here: ", IllegalStateException())
            } else if (old != value) {
                log.debug("caller id changed: old - {}, new - {}", old, value)
                settings.callerID = value
            }
        }

    override var sipGateServer: String?
        get() = settings.sipGateServer
        set(value) {
            settings.sipGateServer = value
        }

}
