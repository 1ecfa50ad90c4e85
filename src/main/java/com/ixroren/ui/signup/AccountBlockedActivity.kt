package com.ixroren.ui.signup

import android.os.Bundle
import android.view.View
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.ui.utils.findView
import org.Keku.R

/**
 * Shown when the server reports the account as blocked; the stored account is already forgotten,
 * so closing leaves the app.
 */
class AccountBlockedActivity : AppCompatKekuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finishAffinity closes this screen and the ones beneath it in the task, so back has
        // nothing to return to.
        setContentView(R.layout.account_blocked_activity)
        findView<View>(R.id.close_button).setOnClickListener {
            finishAffinity()
        }
    }
}
