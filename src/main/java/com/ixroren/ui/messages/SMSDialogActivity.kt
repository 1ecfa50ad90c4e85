package com.ixroren.ui.messages

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.ixroren.KekuApplication
import com.ixroren.android.ActivityWithContract
import com.ixroren.api.struct.Rates
import com.ixroren.api.struct.SMS
import com.ixroren.api.type.KekuError
import com.ixroren.ui.Dialogs
import com.ixroren.ui.Navigation
import com.ixroren.ui.utils.DateUtils
import com.ixroren.ui.utils.inflateChild
import com.ixroren.ui.utils.setVisible
import com.ixroren.utils.ContractObject
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.IntentDataContract

import io.reactivex.Observable

import org.Keku.R

/**
 * The conversation with one opponent: its messages from SMSDialogsManager, and a text field that
 * sends through SMSDialogsManager.sendMessage once the rates of the number allow it.
 */
class SMSDialogActivity : ActivityWithContract<SMS.Opponent, Unit>() {

    companion object Contract : ContractObject<SMS.Opponent, Unit, SMSDialogActivity>(SMSDialogActivity::class) {
        override fun getInputCodec() = IntentDataContract.fromBundleCodec(SMS.Opponent.bundleCodec)
        override fun getOutputCodec() = IntentDataContract.forUnit

        fun startSmsDialogActivity(navigation: Navigation<out Activity>, opponent: SMS.Opponent) =
            startThisActivity(navigation, opponent)
    }

    override val contract get() = Contract

    /** The opponent this screen shows; notifications for it are not shown while it is in front. */
    val opponent: SMS.Opponent get() = input

    private val keku by lazy { KekuApplication.keku }
    private val messagesAdapter = MessagesAdapter()
    /** Set once the rates of the opponent's number allow sending. */
    private var rates: Rates? = null

    private val messagesListView by lazy { findViewById<RecyclerView>(R.id.messages_list_view) }
    private val messageInput by lazy { findViewById<EditText>(R.id.message_input) }
    private val sendButton by lazy { findViewById<View>(R.id.send_button) }
    private val unavailableView by lazy { findViewById<TextView>(R.id.messaging_unavailable_view) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sms_dialog_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val phoneNumber = opponent.phoneNumber
        val contact = phoneNumber?.let { keku.contactsManager.findByPhoneNumber(it) }
        title = SMSDialogDisplay.displayName(opponent, contact)

        // stackFromEnd keeps a short conversation at the bottom, next to the input field.
        messagesListView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messagesListView.adapter = messagesAdapter

        // The dialog may not exist yet (a new conversation), so the list of dialogs is watched and
        // the messages of this opponent's dialog follow it once it appears.
        keku.dialogsManager.dialogs.observableValue
            .switchMap { dialogs ->
                dialogs.find { it.opponent == opponent }?.messages?.observableValue
                    ?: Observable.just(emptyList())
            }
            .uiSubscribe { messages ->
                messagesAdapter.messages = messages
                // Jumps to the newest message on every update. An empty list is skipped, since
                // size - 1 would be -1 there.
                if (messages.isNotEmpty()) messagesListView.scrollToPosition(messages.size - 1)
            }

        // Sending stays off until the rates have arrived and MessagingUnavailableReason.detect
        // finds no reason. A number that cannot be answered never enables it.
        sendButton.isEnabled = false
        sendButton.setOnClickListener { sendMessage() }

        if (phoneNumber == null) {
            // A sender that is no phone number (an alphanumeric sender id) cannot be answered.
            showUnavailable(MessagingUnavailableReason.UnsupportedNumber)
        } else {
            // If this request fails, rates stays null and the button stays disabled, so nothing
            // can be sent until the screen is created again.
            keku.ratesManager.getRates(phoneNumber).addBoundGuiCallback(this,
                onSuccess = { activity, rates ->
                    val reason = MessagingUnavailableReason.detect(rates)
                    if (reason == null) {
                        // rates is set before the button is enabled, so a click never finds it
                        // null.
                        activity.rates = rates
                        activity.sendButton.isEnabled = true
                    } else {
                        activity.showUnavailable(reason)
                    }
                },
                onFailure = { activity, error -> Dialogs.showApiErrorHandlingMessageDialog(activity, error) })
        }
    }

    /**
     * Disables both the field and the button. Nothing in this activity enables them again once
     * this has run.
     */
    private fun showUnavailable(reason: MessagingUnavailableReason) {
        unavailableView.text = reason.getHtmlDescription(this)
        unavailableView.setVisible(true)
        messageInput.isEnabled = false
        sendButton.isEnabled = false
    }

    private fun sendMessage() {
        // Each early return leaves the typed text in the field. That covers no phone number, no
        // rates yet, and only whitespace typed. The text is trimmed before sending, so "  hi "
        // goes out as "hi".
        val phoneNumber = opponent.phoneNumber ?: return
        val rates = rates ?: return
        val text = messageInput.text.toString().trim()
        if (text.isEmpty()) return

        // The field is cleared only on success, so a failed message can be sent again without
        // retyping it.
        keku.dialogsManager.sendMessage(phoneNumber, text, rates)
            .displayProgressWithDialog(this)
            .addBoundGuiCallback(this,
                onSuccess = { activity, _ -> activity.messageInput.setText("") },
                onFailure = { activity, error ->
                    Dialogs.showApiErrorHandlingMessageDialog(activity, error) {
                        // Low balance gets this screen's own message. For any other error null is
                        // returned.
                        if (it == KekuError.LowBalance) activity.getString(R.string.sms_low_balance) else null
                    }
                })
    }

    /** Incoming messages on the left, outgoing ones on the right, each with its time and status. */
    private class MessagesAdapter : RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {
        /**
         * Each new list redraws every row, because the list always arrives whole from the dialogs
         * observable.
         */
        var messages: List<SMS> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(parent.inflateChild(R.layout.sms_message_item))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(messages[position])

        class ViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {
            private val textView: TextView = root.findViewById(R.id.message_text)
            private val detailsView: TextView = root.findViewById(R.id.message_details)

            fun bind(sms: SMS) {
                textView.text = sms.text
                textView.setBackgroundResource(if (sms.isIncoming) R.drawable.sms_incoming_background else R.drawable.sms_outgoing_background)
                val date = DateUtils.getDisplayDate(root.context, sms.createdAt)
                // Only outgoing messages show the status, after the date and a middle dot.
                detailsView.text = if (sms.isIncoming) date else "$date · ${sms.status.rawValue}"
                // Gravity and background are set on every bind. A recycled holder may still carry
                // the other side's alignment.
                val gravity = if (sms.isIncoming) Gravity.START else Gravity.END
                (textView.layoutParams as LinearLayout.LayoutParams).gravity = gravity
                (detailsView.layoutParams as LinearLayout.LayoutParams).gravity = gravity
            }
        }
    }
}
