/*
 * Starts screens for a given Context by taking intents from an Intents instance built on that same
 * context. Its show methods pass through one private starter that adds NEW_TASK when the context
 * is not an Activity. Extension functions for result-returning launches are limited to Activity
 * contexts.
 */
package com.ixroren.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.AsyncActivityApi
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.withFlag

open class Navigation<out Ctx: Context>(val context: Ctx) {

    /**
     * Shares this navigator's context, so intents are built against the same Context that launches
     * them.
     */
    val intents = Intents(context)

    fun showSplashActivity() = startActivity(intents.openSplashActivity())

    fun showMainActivity() = startActivity(intents.openMainActivity())

    fun showSignUpActivity() = startActivity(intents.openSignUpActivity())

    fun showAccountBlockedActivity() = startActivity(intents.openAccountBlockedActivity())

    fun showAppRestartActivity() = startActivity(intents.openAppRestartActivity())

    fun showRatesListActivity() = startActivity(intents.openRatesListActivity())

    fun showKekuTipsActivity() = startActivity(intents.openKekuTipsActivity())

    fun showTransactionsListActivity() = startActivity(intents.openTransactionsListActivity())

    fun showSettingsActivity() = startActivity(intents.openSettingsActivity())

    /**
     * Calls context.startActivity directly rather than the private starter below.
     */
    fun openSMSActivityForNumber(phoneNumber: PhoneNumber) {
        context.startActivity(intents.openSmsActivityForNumber(phoneNumber))
    }

    /**
     * Starting an activity from a non-Activity context without NEW_TASK throws, so the flag is
     * added before launching.
     */
    private fun startActivity(intent: Intent) {
        if (context !is Activity)
            intent.flags = intent.flags.withFlag(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)
    }
}

/**
 * Only compiles for an Activity context, and the request id comes back to that activity's result
 * callback.
 */
fun <Ctx: Activity> Navigation<Ctx>.startActivityForResult(requestId: Int, intent: Intent) {
    context.startActivityForResult(intent, requestId)
}

/**
 * The context must be an Activity that also implements AsyncActivityApi, and the returned future
 * is completed through resultDataContract.
 */
fun <Ctx, R> Navigation<Ctx>.startActivityForResult(intent: Intent, resultDataContract: IntentDataContract<R>)
    : ListenableFuture<R> where Ctx: Activity, Ctx: AsyncActivityApi {
    return context.startActivityForResult(intent, resultDataContract)
}
