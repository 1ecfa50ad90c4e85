package com.ixroren.ui

import android.os.Bundle
import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.api.type.AuthStatus
import com.ixroren.utils.Futures.addBoundGuiCallback
import org.Keku.R

/**
 * The launcher: checks the stored credentials with the server and goes on to the main screen, the
 * sign-up or the account-blocked screen.
 */
class SplashActivity : AppCompatKekuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)

        // The credentials field is read in the error callback, after the check has finished.
        val authenticationManager = KekuApplication.keku.getAuthenticationManager()
        authenticationManager.checkCredentials().addBoundGuiCallback(this,
                { activity, status -> activity.goOn(status) },
                { activity, error ->
                    // Not an answer of the server (e.g. no connection): the stored account is
                    // kept, and whoever has one goes on to the main screen
                    activity.log.warn("Stored credentials could not be checked", error)
                    activity.goOn(if (authenticationManager.credentials != null) AuthStatus.AuthSuccess else AuthStatus.AuthFailed)
                })
    }

    private fun goOn(status: AuthStatus) {
        when (status) {
            // Also reached when the check failed but stored credentials exist, as handled by the
            // error callback above.
            AuthStatus.AuthSuccess -> navigation.showMainActivity()
            AuthStatus.UserBlocked -> navigation.showAccountBlockedActivity()
            // Reached both on the server's rejection and on a failed check with no stored account.
            AuthStatus.AuthFailed -> navigation.showSignUpActivity()
        }
        // Finished after navigating, so back on the next screen doesn't return to the splash.
        finish()
    }

    /**
     * The splash can't be left before the next screen starts.
     */
    override fun onBackPressed() {
    }
}
