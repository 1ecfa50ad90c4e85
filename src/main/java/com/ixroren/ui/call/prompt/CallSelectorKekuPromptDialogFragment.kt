/*
 * Shows a bottom-sheet prompt that offers three ways to reach one phone number: a local call, an
 * internet call or an SMS. newInstance encodes the number and the main-screen tab into the
 * fragment arguments with a shared codec, and both onCreateDialog and onItemClicked decode them
 * again. onCreateDialog starts a rates request, pushes its outcome into an RxVar and rebuilds the
 * adapter menu on the GUI thread whenever that value is emitted. Clicks are routed by menu id
 * either to tracking plus CallSelectionHandler, which reads the number from the shared
 * contactDetails, or to SMS navigation after the number is parsed.
 */
package com.ixroren.ui.call.prompt

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat

import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.android.BottomSheetFragment
import com.ixroren.android.tracking.CallVia
import com.ixroren.android.tracking.MainScreenTab
import com.ixroren.android.tracking.TrackingSupportProvider
import com.ixroren.api.http.request.v1.rates.GetRates
import com.ixroren.api.struct.Rates
import com.ixroren.api.type.Cents
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.Dialogs
import com.ixroren.ui.Navigation
import com.ixroren.ui.call.CallSelectionHandler
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.Failure
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.PhoneNumberUtils
import com.ixroren.utils.RxVar
import com.ixroren.utils.Success
import com.ixroren.utils.concurrent.DirectExecutor
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.getHtmlString
import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.guiThreadScheduler
import com.ixroren.utils.map
import com.ixroren.utils.read
import com.ixroren.utils.toOption

import org.Keku.R

import kotlin.collections.listOf

class CallSelectorKekuPromptDialogFragment : BottomSheetFragment() {
    /**
     * Shared with callSelectionHandler. onCreateDialog fills contactNumber here before any menu
     * click can reach the handler.
     */
    private val contactDetails = ContactDetails.Mutable()

    private val trackingSupport by lazy { TrackingSupportProvider.get() }

    /**
     * Lazy, so the activity is read at the first click, when the fragment is attached. The cast
     * requires the host activity to be an AppCompatKekuActivity.
     */
    private val callSelectionHandler by lazy {
        CallSelectionHandler(
            activity = activity as AppCompatKekuActivity,
            contactDetails = contactDetails,
            finishThisActivityAfterwards = false
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val arguments = arguments?.read(bundleCodec)
        // If the arguments are absent or cannot be decoded, the sheet dismisses itself and returns
        // the base dialog with no content set.
        if (arguments == null) {
            dismiss()
            return dialog
        }
        val context = context ?: throw IllegalStateException()
        val dialogContent = CallPromptDialog(context)
        dialogContent.titleView.text = context.getString(R.string.call_using_keku, arguments.phoneNumber)
        contactDetails.contactNumber = arguments.phoneNumber

        // Both a null result and a failed request become None. A menu built from None shows the
        // internet option without a rate and the SMS option disabled.
        val rates = RxVar<Option<Rates>>(None)
        loadRates(context, arguments.phoneNumber).addCallback(object : ListenableFuture.Callback<Rates?> {
            override fun onSuccess(result: Rates?) {
                rates.value = result?.toOption() ?: None
            }

            override fun onFailure(error: Throwable) {
                rates.value = None
            }
        }, guiThreadExecutor)
        // The menu is replaced as a whole on each emission, so the prices appear once the rates
        // arrive.
        rates.observableValue.observeOn(guiThreadScheduler).uiSubscribe {
            dialogContent.adapter.menu = createMenu(context, it.nullable?.callPrice, it.nullable?.smsPrice)
        }
        dialogContent.adapter.onItemClicked.observeOn(guiThreadScheduler).uiSubscribe {
            onItemClicked(it)
        }
        dialog.setContentView(dialogContent.contentView)
        return dialog
    }

    /**
     * When callPrice is null, an empty string is passed into the internet comment instead of the
     * formatted rate.
     */
    private fun createMenu(context: Context, callPrice: Cents?, smsPrice: Cents?) =
        listOf(
            CallPromptMenuItem(
                id = Menu.CallUsingLocalNumber.id,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_old_school_phone)!!,
                title = context.getString(R.string.call_using_local_number),
                comment = context.getHtmlString(R.string.call_using_local_number_comment),
                isEnabled = true
            ),
            CallPromptMenuItem(
                id = Menu.CallUsingInternet.id,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_wi_fi)!!,
                title = context.getHtmlString(R.string.call_using_internet),
                comment = context.getHtmlString(R.string.call_using_internet_comment,
                    callPrice?.let { context.getString(R.string.billable_rate, it.asCentsString(false)) } ?: ""),
                isEnabled = true
            ),
            // SMS is only offered when an SMS price is known for the number.
            CallPromptMenuItem(
                id = Menu.SendSMS.id,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_message_dark_grey_24dp)!!,
                title = context.getHtmlString(R.string.send_sms_using_keku),
                comment = smsPrice?.let { context.getHtmlString(R.string.sms_using_internet_comment, it.asCentsString()) }
                    ?: context.getHtmlString(R.string.keku_doesnt_support_texting),
                isEnabled = smsPrice != null
            )
        )

    /**
     * The arguments are decoded again here rather than kept from onCreateDialog. A missing bundle
     * at this point throws instead of dismissing.
     */
    private fun onItemClicked(item: CallPromptMenuItem) {
        val context = context ?: throw IllegalStateException()
        val arguments = arguments?.read(bundleCodec) ?: throw IllegalArgumentException("No arguments provided")
        when (item.id) {
            Menu.CallUsingLocalNumber.id -> {
                trackingSupport.trackEvent(trackingSupport.events().outgoingCall(CallVia.LocalNumber, arguments.tab))
                callSelectionHandler.localCallClicked(null)
                dismiss()
            }
            Menu.CallUsingInternet.id -> {
                trackingSupport.trackEvent(trackingSupport.events().outgoingCall(CallVia.Internet, arguments.tab))
                callSelectionHandler.internetCallClicked(null)
                dismiss()
            }
            Menu.SendSMS.id -> {
                // The raw argument string is parsed only for SMS. The call options take the number
                // through contactDetails instead. Both outcomes dismiss the sheet, and a failure
                // first shows the invalid-number dialog.
                val result = PhoneNumber.parse(arguments.phoneNumber)
                when (result) {
                    is Success -> {
                        Navigation(context).openSMSActivityForNumber(result.value)
                        dismiss()
                    }
                    is Failure -> {
                        log.error("Failed to parse phone number ${arguments.phoneNumber}: ", result.failure)
                        Dialogs.showInvalidNumberDialog(context)
                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * One number is sent to the rates endpoint, so the mapped future keeps the first entry of the
     * returned list.
     */
    private fun loadRates(context: Context, phoneNumber: String): ListenableFuture<Rates> {
        val future = KekuApplication.keku.apiClient
            .execute(GetRates(listOf(PhoneNumberUtils.preparePhoneNumberForServerAPI(phoneNumber, context))))
            .map { it.first() }
        // This callback only logs. Running it on DirectExecutor means it runs on whichever thread
        // completes the future. The caller adds its own GUI-thread callback to the same future.
        future.addCallback(object : ListenableFuture.Callback<Rates?> {
            override fun onSuccess(result: Rates?) {
                if (result == null) {
                    log.error("Failed to get rates: ", NullPointerException("Non-null result expected, but result was null"))
                }
            }

            override fun onFailure(error: Throwable) {
                log.error("Failed to get rates: ", error)
            }
        }, DirectExecutor)
        return future
    }

    /**
     * Decoded form of the fragment arguments. The tab is passed to the outgoing-call tracking
     * events.
     */
    data class Arguments(val phoneNumber: String, val tab: MainScreenTab)

    /**
     * onItemClicked matches these ids, so they must stay distinct from one another.
     */
    enum class Menu(val id: Int) {
        CallUsingLocalNumber(id = 10001),
        CallUsingInternet(id = 10002),
        SendSMS(id = 10003)
    }

    companion object {
        /**
         * The phone number is stored under "phoneNumber", and the tab is stored by its enum name
         * under "tab" and restored with valueOf. Renaming a MainScreenTab constant therefore makes
         * previously written bundles unreadable. The pair codec is then mapped to and from
         * Arguments.
         */
        private val bundleCodec = BundleCodec.forPair(
            BundleCodec.forString("phoneNumber"),
            object : BundleCodec<MainScreenTab> {
                override fun writeBundle(value: MainScreenTab, bundle: Bundle) { bundle.putString("tab", value.name) }
                override fun readBundle(bundle: Bundle) = bundle.getString("tab")!!.let(MainScreenTab::valueOf)
            }
        ).map(
            { Arguments(it.first, it.second) },
            { it.phoneNumber to it.tab }
        )

        /**
         * The only shown way to create the fragment with the arguments that onCreateDialog
         * expects.
         */
        @JvmStatic fun newInstance(phoneNumber: String, tab: MainScreenTab): CallSelectorKekuPromptDialogFragment {
            val fragment = CallSelectorKekuPromptDialogFragment()
            fragment.arguments = bundleCodec.createBundle(Arguments(phoneNumber, tab))
            return fragment
        }
    }
}
