/*
 * Builds the Intents that open the app's screens, share text, and start SMS dialogs, all tied to
 * one Context. Most screen intents go through activityIntent, which runs an optional modifier and
 * then adds NEW_TASK when the context is not an Activity. The callers decide when to start the
 * returned intents.
 */
package com.ixroren.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ixroren.api.struct.SMS
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.main.AppRestartActivity
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.messages.SMSDialogActivity
import com.ixroren.ui.settings.KekuTipsActivity
import org.IxroRen.RatesListActivity
import com.ixroren.ui.settings.SettingsActivity
import com.ixroren.ui.settings.TransactionActivity
import com.ixroren.ui.settings.callerid.CallerIdSelectorActivity
import com.ixroren.ui.signup.AccountBlockedActivity
import com.ixroren.ui.signup.SignUpActivity
import com.ixroren.utils.withFlag
import org.Keku.R

class Intents(val context: Context) {

    /**
     * CLEAR_TOP finishes any activities stacked above an existing instance, so the blocked screen
     * becomes the top of the task.
     */
    fun openAccountBlockedActivity() = activityIntent<AccountBlockedActivity> {
        it.flags = it.flags.withFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /**
     * CLEAR_TOP is used here too, so a restart drops whatever screens sit above an existing
     * restart activity.
     */
    fun openAppRestartActivity() = activityIntent<AppRestartActivity> {
        it.flags = it.flags.withFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /**
     * Opens the SMS dialog for a bare phone number.
     */
    fun openSmsActivityForNumber(phoneNumber: PhoneNumber) =
        SMSDialogActivity.Contract.startIntent(context, SMS.Opponent(phoneNumber))

    /**
     * Used for opening SMS dialog with already created opponent.
     */
    fun openSmsActivityForOpponent(opponent: SMS.Opponent) =
        SMSDialogActivity.Contract.startIntent(context, opponent)

    /**
     * Wraps a plain-text ACTION_SEND in a system chooser titled with the tell-a-friend string, so
     * the user picks the target app.
     */
    fun shareTextGlobally(body: String): Intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // This assignment replaces any flags already on the send intent rather than adding to
        // them.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        putExtra(Intent.EXTRA_TEXT, body)
    }.let {
        Intent.createChooser(it, context.getString(R.string.tell_a_friend))
    }

    /**
     * The modifier runs first and the context check runs second, so NEW_TASK is added after any
     * flags the modifier sets.
     */
    private inline fun <reified T: Activity> activityIntent(intentModifier: (Intent) -> Unit) =
        Intent(context, T::class.java)
            .apply(intentModifier)
            .apply {
                //if context is not an activity, we have to add NEW_TASK flag
                //otherwise we will get an exception
                if (context !is Activity) {
                    flags = flags.withFlag(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

    /**
     * Convenience form with a no-op modifier, for screens that need only the NEW_TASK handling.
     */
    private inline fun <reified T: Activity> activityIntent() = activityIntent<T> { }

    fun openSplashActivity() = activityIntent<SplashActivity>()

    fun openMainActivity() = activityIntent<MainActivity>()

    fun openSignUpActivity() = activityIntent<SignUpActivity>()

    fun openCallerIdSelectorActivity() = activityIntent<CallerIdSelectorActivity>()

    fun openRatesListActivity() = activityIntent<RatesListActivity>()

    fun openKekuTipsActivity() = activityIntent<KekuTipsActivity>()

    fun openTransactionsListActivity() = activityIntent<TransactionActivity>()

    fun openSettingsActivity() = activityIntent<SettingsActivity>()
}
