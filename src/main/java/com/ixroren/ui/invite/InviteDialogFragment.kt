/*
 * Offers a list of invitation channels built from the recipient emails and phones in the fragment
 * arguments, then fetches an invitation link when an entry is tapped and hands it to the chosen
 * channel. onCreateDialog fills items and viaLabelByPosition in step, so a tapped position maps
 * back to a VIA through its label. onClick runs the link request behind a progress dialog and gets
 * the result on the GUI thread. startShare then builds the email, SMS or general share intent from
 * the application context. A failed request or a null result still shares, using a fixed fallback
 * link.
 */
package com.ixroren.ui.invite

import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.Futures.displayProgressWithDialog
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment

import com.ixroren.KekuApplication
import com.ixroren.api.http.request.v2.user.GetInvitationLink
import com.ixroren.ui.Intents
import com.ixroren.utils.weakRef
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.intent.email.EmailContent
import com.ixroren.utils.intent.email.EmailIntentBuilder
import com.ixroren.utils.intent.sms.SmsContent
import com.ixroren.utils.intent.sms.SmsIntentBuilder

import org.Keku.R

class InviteDialogFragment() : DialogFragment(), DialogInterface.OnClickListener {

    // The recipients travel in the arguments, so a fragment that the system recreates still has them.
    constructor(emails: List<String>, phones: List<String>) : this() {
        arguments = Bundle().apply { putStringArrayList("emails", ArrayList(emails)); putStringArrayList("phones", ArrayList(phones)) }
    }

    /**
     * Both getters need the fragment to have been built with the two-list constructor; without
     * those arguments the !! throws.
     */
    val emails: List<String> get() = arguments!!.getStringArrayList("emails")!!
    val phones: List<String> get() = arguments!!.getStringArrayList("phones")!!

    /**
     * Dialog item texts, kept index-aligned with viaLabelByPosition.
     */
    val items = ArrayList<String>()

    // VIA label for each dialog item position
    private val viaLabelByPosition = ArrayList<Int>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (!emails.isEmpty()) {
            items.add(getString(R.string.invite_email_share))
            viaLabelByPosition.add(VIA.EMAIL.label)
        }

        if (!phones.isEmpty()) {
            viaLabelByPosition.add(VIA.SMS.label)
            items.add(getString(R.string.invite_sms_share))
        }

        // SOCIAL is offered only when email or SMS was, so with both lists empty the dialog has no
        // items. Example: non-empty emails and empty phones give EMAIL at position 0 and SOCIAL at
        // position 1.
        if (!items.isEmpty()) {
            viaLabelByPosition.add(VIA.SOCIAL.label)
            items.add(getString(R.string.invite_social_share))
        }

        return AlertDialog.Builder(activity)
                .setItems(items.toTypedArray(), this)
                .setTitle(R.string.invite_send_via)
                .setNegativeButton(R.string.cancel, null)
                .create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The tapped position indexes viaLabelByPosition, not VIA directly, because EMAIL or SMS may be
        // absent and shift the positions.
        val via: VIA = VIA.byLabel(viaLabelByPosition.get(which))
        val future = KekuApplication.keku.apiClient.execute(GetInvitationLink()).displayProgressWithDialog(activity!!)
        // The activity is held weakly so the pending callback does not keep it alive. startShare
        // uses the application context, so this check only skips sharing once the activity is
        // gone.
        val activityRef = weakRef(activity!!)
        future.addCallback(object : ListenableFuture.Callback<GetInvitationLink.Result?> {
                    override fun onSuccess(result: GetInvitationLink.Result?) {
                        // A null result falls through to the fallback branch.
                        if (result is GetInvitationLink.Result) {
                            if (activityRef.get() != null) {
                                startShare(via, result.url, emails, phones)
                            }
                        } else {
                            // no link returned: share the default site instead
                            if (activityRef.get() != null) {
                                startShare(via, "https://www.invite.example", emails, phones)
                            }
                        }
                    }

                    override fun onFailure(error: Throwable) {
                        if (activityRef.get() != null) {
                            startShare(via, "https://www.invite.example", emails, phones)
                        }
                    }
                }, guiThreadExecutor)
    }

    /**
     * label is the value stored for each dialog position, and byLabel maps it back to the
     * constant.
     */
    enum class VIA(val label: Int) {
        EMAIL(0), SMS(1), SOCIAL(2);

        companion object {
            @JvmStatic
            fun byLabel(label: Int): VIA {
                for (via in values()) {
                    if (via.label == label) {
                        return via
                    }
                }
                throw NoSuchElementException("Array contains no element matching the predicate.")
            }
        }

    }

    companion object {
        @JvmStatic
        fun startShare(sharingMethod: VIA, link: String, emails: List<String>, phones: List<String>) {
            // This context is not an activity, so each intent sets FLAG_ACTIVITY_NEW_TASK, which
            // Android requires to start an activity from such a context.
            val context: Context = KekuApplication.context
            when (sharingMethod) {
                // EMAIL and SMS pass every stored recipient with the same templated text
                // containing the link, while SOCIAL shares only the text.
                VIA.EMAIL -> context.startActivity(EmailIntentBuilder.build(context, EmailContent(emails, subject = context.getString(R.string.invite_subject), body = context.getString(R.string.invite_send_template, link)), context.getString(R.string.tell_a_friend)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                VIA.SMS -> context.startActivity(SmsIntentBuilder.build(context, SmsContent(phones, context.getString(R.string.invite_send_template, link)), context.getString(R.string.tell_a_friend)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                VIA.SOCIAL -> context.startActivity(Intents(context).shareTextGlobally(context.getString(R.string.invite_send_template, link)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
