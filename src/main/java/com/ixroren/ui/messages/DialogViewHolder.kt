/*
 * Builds one row of the SMS dialog list. It loads the contact's avatar with Glide, shows a name
 * worked out from the dialog's opponent and the optional contact, and previews the last message.
 * Row clicks are pushed into a shared subject, and its subscribers decide what happens next.
 */
package com.ixroren.ui.messages

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixroren.core.model.sms.SMSDialog
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.ui.ImageLoadingParameters
import com.ixroren.ui.utils.view

import io.reactivex.subjects.PublishSubject

import org.Keku.R

class DialogViewHolder(val root: View, val itemClicked: PublishSubject<SMSDialog>) : RecyclerView.ViewHolder(root) {
    val contactPhoto: ImageView by root.view<ImageView>(R.id.contact_photo_view)
    val contactName: TextView by root.view<TextView>(R.id.contact_name_view)
    val lastMessageText: TextView by root.view<TextView>(R.id.last_message_view)

    /**
     * Runs on every rebind. Setting the click listener replaces the previous one, so a recycled
     * row always emits the dialog it currently shows.
     */
    fun bind(dialog: SMSDialog, contact: Contact?) {
        Glide.with(contactPhoto)
                .load(contact?.id?.uri)
                .apply(ImageLoadingParameters.contactListAvatars)
                .into(contactPhoto)

        contactName.text = SMSDialogDisplay.displayName(dialog.opponent, contact)

        lastMessageText.text = lastMessageText(dialog)

        root.setOnClickListener {
            itemClicked.onNext(dialog)
        }
    }

    /**
     * Incoming messages show their bare text and outgoing ones get a prefix, so an outgoing "Hi"
     * becomes "You: Hi". A dialog with no messages yields an empty string.
     */
    private fun lastMessageText(dialog: SMSDialog): String {
        val lastMessage = dialog.messages.value.lastOrNull()
        return if (lastMessage != null && lastMessage.isIncoming) {
            lastMessage.text
        } else if (lastMessage != null) {
            "You: ${lastMessage.text}"
        } else {
            ""
        }
    }
}
