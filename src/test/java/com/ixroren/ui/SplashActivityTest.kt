package com.ixroren.ui

import com.ixroren.KekuApplication
import com.ixroren.api.await
import com.ixroren.api.signUp
import com.ixroren.api.useServer
import com.ixroren.core.model.auth.AuthenticationManagerImpl
import com.ixroren.stubserver.KekuServer
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.signup.AccountBlockedActivity
import com.ixroren.ui.signup.SignUpActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The launcher screen, opened from the launcher intent, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val authenticationManager get() = KekuApplication.keku.getAuthenticationManager()

    @Before
    fun pointAppAtServer() = useServer(server)

    private fun launchSplash() = Robolectric.buildActivity(SplashActivity::class.java, appIntents.openSplashActivity()).setup().get()

    @Test
    fun noStoredAccount_goesToSignUp() {
        (authenticationManager as AuthenticationManagerImpl).credentials = null
        assertEquals(SignUpActivity::class.java.name, nextScreenOf(launchSplash()))
    }

    @Test
    fun storedAccount_goesToMainScreen() {
        authenticationManager.authenticateAndRememberAccount(signUp(server, "+12015550111")).await()
        assertEquals(MainActivity::class.java.name, nextScreenOf(launchSplash()))
    }

    @Test
    fun blockedAccount_goesToAccountBlocked() {
        val credentials = signUp(server, "+12015550112")
        authenticationManager.authenticateAndRememberAccount(credentials).await()
        server.blockAccount(credentials.login)
        assertEquals(AccountBlockedActivity::class.java.name, nextScreenOf(launchSplash()))
    }

    companion object {
        lateinit var server: KekuServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = KekuServer().start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }
}
