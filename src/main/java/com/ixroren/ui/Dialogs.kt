/*
 * Builds and shows the app's dialogs: error and message alerts, call recording opt-in and purchase
 * prompts, a restart prompt, an add-credit prompt, and an invite share flow. Most show* methods
 * build with AlertDialog.Builder, display through showIfSafe and return the dialog so callers can
 * keep or dismiss it. The error-handling methods let a caller-supplied handler produce a dialog
 * first, then fall back by error type to the server-error or internet-error dialog. The purchase
 * prompt returns a future that its buttons complete or cancel, and the invite flow shares a link
 * once an API call finishes on the GUI thread.
 */
package com.ixroren.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.android.tracking.CallRecordingDialogActions
import com.ixroren.android.tracking.RecordingCallsActions
import com.ixroren.android.tracking.TrackingSupportProvider
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.http.request.v2.user.GetInvitationLink
import com.ixroren.api.type.KekuError
import com.ixroren.ui.purchase.webPurchase
import com.ixroren.ui.utils.makeMessageLinksClickable
import com.ixroren.ui.utils.showIfSafe
import com.ixroren.ui.utils.html.KekuSpansProcessor
import com.ixroren.utils.getHtmlString
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.Futures.promise
import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.Some
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.emptyWeakRef
import com.ixroren.utils.weakRef
import org.Keku.R
import java.io.IOException
import java.lang.ref.WeakReference

object Dialogs {

    @JvmStatic
    fun showErrorDialog(context: Context, @StringRes message: Int): AlertDialog {
        return showErrorDialog(context, context.getString(message))
    }

    @JvmStatic
    fun showErrorDialog(context: Context, message: CharSequence): AlertDialog {
        // The span callback is built before the dialog exists, so it reads dialogRef only when
        // invoked. The reference starts empty and is pointed at the shown dialog afterwards. Being
        // weak, it keeps the lambda from holding the dialog strongly.
        var dialogRef: WeakReference<*> = emptyWeakRef<AlertDialog>()
        val builder = AlertDialog.Builder(context)
                .setMessage(KekuSpansProcessor.apply(context, message) {
                    (dialogRef.get() as AlertDialog?)?.cancel()
                })
                .setPositiveButton(R.string.ok) {
                    di, _ -> di.cancel()
                }
        val dialog = builder.showIfSafe().makeMessageLinksClickable()
        // From here on, the callback given to KekuSpansProcessor can cancel this dialog, the same
        // as pressing OK.
        dialogRef = WeakReference(dialog)
        return dialog
    }

    @JvmStatic
    fun showInvalidNumberDialog(context: Context): AlertDialog {
        return showErrorDialog(context, R.string.number_is_not_valid)
    }

    @JvmStatic
    fun showUnexpectedServerErrorDialog(
            context: Context,
            @StringRes message: Int = R.string.unexpected_server_error
    ): AlertDialog {
        // Unlike the @StringRes overload of showErrorDialog, this reads the resource with
        // getHtmlString rather than getString.
        return showErrorDialog(context, context.getHtmlString(message))
    }

    @JvmStatic
    fun showEnableCallRecordingDialog(context: Context): AlertDialog {
        val saveCallRecordingSetting = { enabled: Boolean ->
            KekuApplication
                    .keku
                    .userSettings
                    .callRecordingSetting
                    .write(Some(enabled))
        }
        val view = View.inflate(context, R.layout.call_recording_checkbox, null)
        val checkBox = view.findViewById<View>(R.id.enable_call_recording) as CheckBox
        val trackingSupport = TrackingSupportProvider.get()
        // The dialog is not cancelable, so it closes only through OK, where the setting is written
        // from whatever the box holds at that moment.
        return AlertDialog.Builder(context)
                .setTitle(R.string.record_your_calls_title)
                .setMessage(R.string.record_your_calls_description)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    saveCallRecordingSetting(checkBox.isChecked)
                    // Tracking mirrors the saved value: checked sends Enabled and unchecked sends
                    // Disabled.
                    if (checkBox.isChecked) {
                        trackingSupport.trackEvent(
                                trackingSupport.events().newFeatureCallRecording(
                                        RecordingCallsActions.Enabled
                                )
                        )
                    } else {
                        trackingSupport.trackEvent(
                                trackingSupport.events().newFeatureCallRecording(
                                        RecordingCallsActions.Disabled
                                )
                        )
                    }
                    dialog.dismiss()
                }
                .showIfSafe()
    }

    @JvmStatic
    fun showBuyCallRecordingSubscriptionDialog(activity: AppCompatKekuActivity): ListenableFuture<Unit> {
        // The caller's result channel: Buy completes it and Cancel cancels it, so the returned
        // future reflects which button was pressed.
        val purchasePromise = promise<Unit>()
        AlertDialog.Builder(activity)
                .setTitle(R.string.call_recording_subscription_title)
                .setMessage(R.string.call_recording_subscription_description)
                .setPositiveButton(R.string.call_recording_subscription_price) { di, _ ->
                    activity.trackEvent(
                            activity.events().callRecordingDialogAction(
                                    CallRecordingDialogActions.BuyButtonTapped
                            )
                    )
                    // The promise is completed with whatever startCallRecordingPurchase returns,
                    // before the dialog is cancelled.
                    purchasePromise.complete(
                            Navigation(activity)
                                    .webPurchase()
                                    .startCallRecordingPurchase()
                    )
                    di.cancel()
                }
                .setNegativeButton(R.string.cancel) { di, _ ->
                    activity.trackEvent(
                            activity.events().callRecordingDialogAction(
                                    CallRecordingDialogActions.ScreenDismissed
                            )
                    )
                    di.cancel()
                    // Cancel tracks ScreenDismissed and then cancels the future, so callers see
                    // cancellation rather than a value.
                    purchasePromise.cancel()
                }
                .showIfSafe()
        return purchasePromise.future
    }

    @JvmStatic
    fun shareInviteGlobally(activity: Activity) {

        // A progress dialog is shown on the activity while the invitation link request runs.
        val future = KekuApplication.keku.apiClient.execute(GetInvitationLink()).displayProgressWithDialog(activity)
        // The callbacks hold the activity only weakly. If it has been collected by the time the
        // request ends, no share intent is started.
        val activityRef = activity.weakRef()


        // Both callbacks run on guiThreadExecutor, so startActivity is called on the GUI thread.
        future.addCallback(object : ListenableFuture.Callback<Any> {
            override fun onSuccess(result: Any?) {
                // Any result that is not a GetInvitationLink.Result, null included, goes to
                // onFailure and is shared with the fallback link.
                if (result !is GetInvitationLink.Result) {
                    onFailure(NullPointerException("Non-null result expected, but result was null"))
                } else {
                    activityRef.get()?.let {

                        val intent = Intents(it).shareTextGlobally(it.getString(R.string.invite_send_template, result.url))
                        // This assignment replaces any flags set by shareTextGlobally with
                        // FLAG_ACTIVITY_NEW_TASK alone.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        it.startActivity(intent)

                    }
                }
            }

            override fun onFailure(error: Throwable) {
                activityRef.get()?.let {

                    // A failure still shares an invite, filling the same template with a fixed
                    // link instead of the server's one.
                    val intent = Intents(it).shareTextGlobally(it.getString(R.string.invite_send_template, "https://www.invite.example"))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    it.startActivity(intent)
                }
            }
        }, guiThreadExecutor)
    }

    @JvmStatic
    fun showInternetErrorDialog(context: Context): Dialog {
        return noInternetErrorDialog(context).showIfSafe()
    }

    @JvmStatic
    fun noInternetErrorDialog(context: Context): Dialog {
        return messageDialog(context, context.getString(R.string.you_have_limited_internet))
    }

    @JvmStatic
    fun messageDialog(context: Context, dialogText: CharSequence): Dialog {

        // This uses the platform android.app.AlertDialog, not the support one, and only creates
        // the dialog. showMessageDialog and showInternetErrorDialog are the variants that also
        // show it.
        return android.app.AlertDialog.Builder(context).setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, { di, _ -> di.cancel() })
                .create()
    }

    @JvmStatic
    fun showMessageDialog(context: Context, dialogText: CharSequence): Dialog {

        return messageDialog(context, dialogText).showIfSafe()
    }

    @JvmStatic
    fun showApplicationRestartDialog(context: Context, dialogText: String): Dialog {
        return AlertDialog.Builder(context)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok) { di, _ ->
                    di.cancel()
                    // The dialog is cancelled before KekuApplication.restart runs.
                    KekuApplication.restart()
                }
                .showIfSafe()
    }

    @JvmStatic
    fun showAddCreditDialog(context: AppCompatKekuActivity, @StringRes messageId: Int): AlertDialog {
        val message = context.getString(messageId)
        val navigation = Navigation(context)
        return AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.add_credit) { _, _ ->
                    navigation.webPurchase().startAddCredit()
                }.showIfSafe()

    }

    fun <T : Context> showErrorHandlingDialog(
            context: T,
            error: Throwable,
            customErrorsHandler: T.(Throwable) -> Dialog? = { _ ->
                null
            }
    ): Dialog {
        // The custom handler runs first, with the context as its receiver. A null result means it
        // left the error unhandled.
        val result = customErrorsHandler(context, error)
        if (result == null) {
            // Fallback by type: an IOException, such as a SocketTimeoutException, gives the
            // internet error dialog. A KekuApiException or any other error gives the generic
            // server error dialog.
            return when (error) {
                is KekuApiException -> showUnexpectedServerErrorDialog(context)
                is IOException -> showInternetErrorDialog(context)
                else -> showUnexpectedServerErrorDialog(context)
            }
        } else if (!result.isShowing) {
            // A dialog returned by the handler is shown only if it is not already showing, so
            // handlers may return either shown or unshown dialogs.
            result.showIfSafe()
        }
        return result
    }

    fun <T : Context> showApiErrorHandlingDialog(
            context: T,
            error: Throwable,
            customErrorsHandler: T.(KekuError) -> Dialog? = { _ -> null }
    ): Dialog {
        return when (error) {
            is KekuApiException -> {
                // Only a KekuApiException reaches the custom handler, and the handler receives the
                // wrapped KekuError, not the exception.
                var dialog = customErrorsHandler(context, error.error)
                if (dialog == null) {
                    dialog = showUnexpectedServerErrorDialog(context)
                }

                // Both the handler's dialog and the fallback pass through this check. The fallback
                // comes from showIfSafe inside showErrorDialog.
                if (!dialog.isShowing) {
                    dialog.showIfSafe()
                }
                dialog
            }

            is IOException -> showInternetErrorDialog(context)
            else -> showUnexpectedServerErrorDialog(context)
        }
    }

    fun <T : Context> showApiErrorHandlingMessageDialog(
            context: T,
            error: Throwable,
            customErrorsHandler: (KekuError) -> CharSequence? = { null }
    ): Dialog {
        // Adapts a handler that returns text: a non-null message becomes a dialog via
        // showErrorDialog, and a null message falls through to the default handling for that
        // KekuError.
        return Dialogs.showApiErrorHandlingDialog(context, error) {
            customErrorsHandler(it)?.let { message ->
                Dialogs.showErrorDialog(context, message)
            }
        }
    }
}
