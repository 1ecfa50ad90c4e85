package com.ixroren.ui.main

import android.os.Bundle
import android.view.View
import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.ui.utils.findView
import org.Keku.R

/**
 * Tells the user that the app has to start again (the calls connection can't be set up) and
 * restarts it on request.
 */
class AppRestartActivity : AppCompatKekuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_restart_activity)
        findView<View>(R.id.restart_button).setOnClickListener {
            // The restart happens only on this tap; opening the screen restarts nothing by itself.
            KekuApplication.restart()
        }
    }
}
