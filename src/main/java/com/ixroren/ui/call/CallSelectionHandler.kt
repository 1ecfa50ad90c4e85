/*
 * Starts a call to the contact either as a local call through a smartdial number or as an internet
 * call. Both paths first go through withVerifiedCallerId: a stored caller id is accepted at once,
 * and an empty one is checked against the server behind a progress dialog. True runs the call
 * action, false opens the caller id selector, and a null result or a failure shows the internet
 * error dialog. For a local call, a smartdial is generated for the current country and may be
 * confirmed in a dialog. It is then dialled by the system dialer after the call permission is
 * requested. Async callbacks run on guiThreadExecutor and hold the handler weakly, so they return
 * without effect once it has been collected.
 */
package com.ixroren.ui.call

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.android.tracking.CallVia
import com.ixroren.android.tracking.TrackingSupportProvider
import com.ixroren.api.http.request.v2.user.GetCallerIDList
import com.ixroren.core.model.smartdial.Smartdial
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.infra.createLogger
import com.ixroren.settings.Settings
import com.ixroren.ui.Dialogs
import com.ixroren.ui.call.prompt.ContactDetails
import com.ixroren.ui.call.smartdial.CreateNewSmartdialActivity
import com.ixroren.ui.settings.callerid.CallerIdSelectorActivity
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.html.CountryFlagImageGetter
import com.ixroren.ui.utils.html.toHtml
import com.ixroren.ui.utils.showIfSafe
import com.ixroren.utils.Futures.completedFuture
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.SystemPhoneDialer
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.permissons.Permission
import com.ixroren.utils.permissons.PermissionRequest
import com.ixroren.utils.weakRef
import org.Keku.R

/**
 * Holds the activity and contact for one call choice. finishThisActivityAfterwards decides whether
 * the activity is finished after a successful dial or internet-call start.
 */
class CallSelectionHandler
internal constructor(internal val activity: AppCompatKekuActivity, internal val contactDetails: ContactDetails,
                     internal val finishThisActivityAfterwards: Boolean = true) {

    companion object {

        private val log = createLogger(CallSelectionHandler::class.java)

        /**
         * Request code passed when launching the caller id selector for a result.
         */
        private const val REQUEST_FOR_VALID_NUMBER = 10050
        /**
         * Shared by every dialLocalNumber call, so smartdial dialling always asks for the call
         * permission with the same two messages.
         */
        private val dialPermissionRequest = PermissionRequest(Permission.MakeCalls,
                R.string.make_calls_rationale, R.string.make_calls_required_for_smartdial)

        /**
         * Java-friendly factory; it keeps the default of finishing the activity afterwards.
         */
        @JvmStatic
        fun <T : AppCompatKekuActivity> of(activity: T, contactDetails: ContactDetails): CallSelectionHandler =
                CallSelectionHandler(activity, contactDetails)

        /**
         * The callType extra carries "local" or "internet" from withVerifiedCallerId. RESULT_OK is
         * set on the current activity before the selector is launched.
         */
        fun getVerifiedCallerId(activity: Activity, callType: String) {
            val intent = CallerIdSelectorActivity.Contract.startIntent(activity, Unit)
            intent.putExtra("callType", callType)
            activity.setResult(Activity.RESULT_OK)
            activity.startActivityForResult(intent, REQUEST_FOR_VALID_NUMBER)
        }

        /**
         * Only builds the dialog; the caller shows it. The checkbox starts as the inverse of
         * askSmartdialQuestions, and both buttons write it back. If asking is true, the box starts
         * unchecked, and checking it stores false, so later calls skip the dialog unless the
         * smartdial is new.
         */
        private fun confirmSmartdialIsLocalNumberDialog(activity: AppCompatKekuActivity, smartdial: Smartdial): AlertDialog.Builder {
            TrackingSupportProvider.get()
            val context = activity
            val checkBoxLayout = View.inflate(context, R.layout.dont_ask_again_checkbox, null)
            val checkBox = castRequiredViewOrThrow(R.id.vertical_button_dialog_checkbox,
                    checkBoxLayout.findViewById(R.id.vertical_button_dialog_checkbox), CheckBox::class)
            val settings = Settings(context)
            val countryRepo = KekuApplication.keku.countryRepository
            val country = countryRepo.findCountryByISO(smartdial.countryISO)
            // When the ISO code is not in the repository, the message shows the number without a
            // flag.
            val flagTag = if (country != null) ("<img src=\"" + CountryFlagImageGetter.createUri(country.id) + "\"/> ") else ""
            checkBox.isChecked = !settings.askSmartdialQuestions
            // The message is HTML (flag image plus bold E.164 number), so it is rendered with
            // toHtml rather than set as plain text.
            val message = context.resources.getString(R.string.is_number_local_dialog, flagTag + "<b>" + smartdial.phoneNumber.e164String + "</b>")
            return AlertDialog.Builder(context).setTitle(context.getString(R.string.confirm_local_number)).setMessage(message.toHtml(context)).setView(checkBoxLayout).setPositiveButton(context.getString(R.string.yes_call_from_my_phone)) { dialog, _ ->
                settings.askSmartdialQuestions = !checkBox.isChecked
                // The smartdial number is added to a dedicated contact, labelled with the original
                // number, only when that contact id is obtained.
                val kekuContactId = KekuApplication.keku.addressBook.addKekuToContactsIfNeeded()
                if (kekuContactId != null) {
                    KekuApplication.keku.addressBook.addPhoneToKekuContact(kekuContactId, smartdial.phoneNumber.e164String,
                            "Smartdial for " + smartdial.originPhoneNumber.e164String)
                }
                // Here the dialog is dismissed after dialling, but the activity is not finished
                // whatever finishActivityAfterwards says.
                dialLocalNumber(context, smartdial.phoneNumber) { dialog.dismiss() }
            }.setNegativeButton(context.getString(R.string.no_choose_another_number)) {
                dialog, _ ->
                dialog.dismiss()
                settings.askSmartdialQuestions = !checkBox.isChecked
                // Declining opens smartdial creation for the contact's original number, not the
                // generated one.
                createNewSmartdial(context, smartdial.originPhoneNumber)
            }
        }

        internal fun createNewSmartdial(context: Activity, phoneNumber: PhoneNumber) {

            CreateNewSmartdialActivity.Contract.startActivity(context, phoneNumber)
        }

        /**
         * Shows the confirmation when asking is enabled or the smartdial is new. Otherwise it
         * dials at once and finishes the activity only if requested.
         */
        internal fun dialSmartdialWithConfirmation(context: AppCompatKekuActivity, smartdial: Smartdial, finishActivityAfterwards: Boolean) {
            if (Settings(context).askSmartdialQuestions || smartdial.isNew) {
                val dialog = confirmSmartdialIsLocalNumberDialog(context, smartdial)
                dialog.showIfSafe()
            } else {
                dialLocalNumber(context, smartdial.phoneNumber) { if (finishActivityAfterwards) context.finish() }
            }
        }

        /**
         * The whole body runs inside withPermission with the shared request. wasFirstCallMade
         * makes the first-call event fire at most once per settings store. afterDialCallback runs
         * after the dialer is started.
         */
        fun dialLocalNumber(context: AppCompatKekuActivity, phoneNumber: PhoneNumber, afterDialCallback: () -> Unit) {
            context.withPermission(dialPermissionRequest) {
                val settings = Settings(context)
                if (!settings.wasFirstCallMade) {
                    settings.wasFirstCallMade = true
                    context.trackEvent(context.events().madeFirstCall(CallVia.LocalNumber))
                }
                SystemPhoneDialer.callTo(context, phoneNumber.e164String)
                afterDialCallback()
            }
        }
    }

    // The view is disabled only while the call is being scheduled. The smartdial is generated
    // asynchronously after the caller id check.
    fun localCallClicked(v: View?) {
        v?.isEnabled = false

        val originalContactNumber = PhoneNumber.parse(contactDetails.contactNumber)
        val smartdialManager = KekuApplication.keku.smartdialManager
        val locationDetector = KekuApplication.keku.locationDetector
        val currentContryISO = locationDetector.currentCountry
        // With no known current country, no caller id check or generation happens; the user goes
        // straight to creating a smartdial.
        if (currentContryISO == null) {
            log.debug("Current user's country is unknown! Showing activity to create new smartdial.")
            CallSelectionHandler.createNewSmartdial(activity, originalContactNumber.get())
        } else {
            withVerifiedCallerId(activity, "local") {
                handler ->
                val handlerRef = weakRef(handler)
                // The handler is held weakly so a pending request doesn't keep the activity alive
                smartdialManager.generateSmartdial(currentContryISO, originalContactNumber.get())
                        .displayProgressWithDialog(handler.activity)
                        .addCallback(object : ListenableFuture.Callback<Smartdial?> {
                            override fun onSuccess(result: Smartdial?) {
                                // Returns silently if the handler was collected while the request
                                // was pending.
                                val boundHandler = handlerRef.get() ?: return
                                // A null smartdial gets the same "cannot create" message as a
                                // failed request.
                                if (result != null)
                                    CallSelectionHandler.dialSmartdialWithConfirmation(boundHandler.activity, result, boundHandler.finishThisActivityAfterwards)
                                else
                                    Dialogs.showMessageDialog(boundHandler.activity, boundHandler.activity.getString(R.string.cannot_create_local_number))
                            }

                            override fun onFailure(error: Throwable) {
                                val boundHandler = handlerRef.get() ?: return
                                Dialogs.showMessageDialog(boundHandler.activity, boundHandler.activity.getString(R.string.cannot_create_local_number))
                            }
                        }, guiThreadExecutor)
            }
        }

        // Runs right after scheduling, before the async caller id check or generation completes.
        v?.isEnabled = true
    }

    fun internetCallClicked(v: View?) {
        v?.isEnabled = false
        withVerifiedCallerId(activity, "internet", InternetCallAction)
        v?.isEnabled = true
    }

    // Only the callerID decides; login is read just for the log line. TextUtils.isEmpty treats
    // null and "" alike as invalid.
    private fun isCallerIdInvalid(context: Context): Boolean {
        val settings = Settings(context)
        val callerID = settings.callerID
        val login = settings.login

        log.error("CallerID = {}, login = {}", callerID, login)
        return TextUtils.isEmpty(callerID)
    }

    // callImpl receives the handler recovered from the weak reference, not this, so it never runs
    // on a collected handler.
    private fun withVerifiedCallerId(activity: Activity, callType: String, callImpl: (CallSelectionHandler) -> Unit) {
        val context = activity
        // A non-empty stored id skips the network; completedFuture(true) still goes through the
        // same callback path.
        val hasVerifiedCallerId = if (isCallerIdInvalid(context)) {
            hasVerifiedCallerIdOnServer()
        } else completedFuture(true)
        val handlerRef = weakRef(this)
        hasVerifiedCallerId.displayProgressWithDialog(context).addCallback(object : ListenableFuture.Callback<Boolean?> {
            override fun onSuccess(result: Boolean?) {
                val handler = handlerRef.get() ?: return
                // Three outcomes: a null result is treated like a network error, true proceeds,
                // and false asks the user to pick a verified caller id.
                if (result == null) {
                    Dialogs.showInternetErrorDialog(handler.activity)
                } else if (result) {
                    callImpl(handler)
                } else {
                    getVerifiedCallerId(handler.activity, callType)
                }
            }

            override fun onFailure(error: Throwable) {
                val handler = handlerRef.get() ?: return
                Dialogs.showInternetErrorDialog(handler.activity)
            }
        }, guiThreadExecutor)
    }

    // Fetches the caller id list and maps it on the GUI executor. CallerIdResultMapper also saves
    // the chosen id, so the next check succeeds locally.
    private fun hasVerifiedCallerIdOnServer(): ListenableFuture<Boolean> =
            KekuApplication.keku.apiClient.execute(GetCallerIDList())
                    .map(guiThreadExecutor) { result -> CallerIdResultMapper(result) }
}
