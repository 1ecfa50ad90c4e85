package com.ixroren.ui

import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.core.model.auth.AuthenticationManagerImpl
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.signup.AccountBlockedActivity
import com.ixroren.ui.signup.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The launcher screen, opened from the launcher intent, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : ServerTestBase() {
    private val authenticationManager get() = KekuApplication.keku.getAuthenticationManager()

    /**
     * Launched with the intent the launcher uses, built from the application.
     */
    private fun launchSplash() = Robolectric.buildActivity(SplashActivity::class.java, appIntents.openSplashActivity()).setup().get()

    @Test
    fun noStoredAccount_goesToSignUp() {
        (authenticationManager as AuthenticationManagerImpl).credentials = null
        // With no credentials the splash routes to sign-up.
        assertEquals(SignUpActivity::class.java.name, nextScreenOf(launchSplash()))
    }

    @Test
    fun storedAccount_goesToMainScreen() {
        // signedIn stores the account, so the splash finds it on launch.
        signedIn(server, "+12015550111")
        assertEquals(MainActivity::class.java.name, nextScreenOf(launchSplash()))
    }

    @Test
    fun blockedAccount_goesToAccountBlocked() {
        val credentials = signedIn(server, "+12015550112")
        // Blocked while the login's web socket still connects, the socket's refusal would clear the account first
        waitUntil { server.isConnected(credentials.login) }
        // The block comes after the socket is connected, so the splash itself meets it.
        server.blockAccount(credentials.login)
        assertEquals(AccountBlockedActivity::class.java.name, nextScreenOf(launchSplash()))
    }
}
