/*
 * Row view for one phone number in the new-dialog contact list. bind fills the avatar, the name
 * and the formatted number from an item. It hides the avatar and name when the previous row
 * belongs to the same contact, and it reports clicks on the row to the given observer as the raw
 * number.
 */
package com.ixroren.ui.messages

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixroren.core.model.type.RawPhoneNumber
import com.ixroren.ui.ImageLoadingParameters
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.inflateChild
import com.ixroren.ui.utils.setVisible

import io.reactivex.Observer

import org.Keku.R

internal class ContactItemView(parent: ViewGroup) : NewDialogItemView(
        parent.inflateChild(R.layout.new_dialog_number_item)
) {

    /**
     * Each view is found on first use and then cached for every later bind of this row.
     */
    private val avatarView: ImageView by lazy { castRequiredViewOrThrow(R.id.avatar, root.findViewById(R.id.avatar), ImageView::class) }
    private val contactNameView: TextView by lazy { castRequiredViewOrThrow(R.id.contact_title, root.findViewById(R.id.contact_title), TextView::class) }
    private val phoneNumberView: TextView by lazy { castRequiredViewOrThrow(R.id.phone_number, root.findViewById(R.id.phone_number), TextView::class) }

    fun bind(item: NewDialogContactsAdapter.Item.Number, previousItem: NewDialogContactsAdapter.Item.Number?, phoneNumberClickedObserver: Observer<RawPhoneNumber>) {

        val contactImageUri = item.contact.id.uri

        // Glide ties the load to the avatar view, so a reused row drops its earlier image request.
        Glide.with(avatarView)
                .load(contactImageUri)
                .apply(ImageLoadingParameters.contactListAvatars)
                .into(avatarView)

        // A missing name is set to empty text, so a reused row does not keep the last contact's
        // name.
        contactNameView.text = item.contact.name ?: ""
        phoneNumberView.text = item.rawPhoneNumber.formatted

        // Consecutive numbers of the same contact show the avatar and name only once
        val thisAndPreviousContactsIdentical = previousItem != null && previousItem.contact.id == item.contact.id
        // Visibility is set both ways because rows are reused; for numbers A1, A2, B1, the A2 row
        // hides the avatar and name and the B1 row shows them again.
        avatarView.setVisible(!thisAndPreviousContactsIdentical)
        contactNameView.setVisible(!thisAndPreviousContactsIdentical)

        // The listener is replaced on each bind, so a click always sends the number of the item
        // that is shown.
        root.setOnClickListener { phoneNumberClickedObserver.onNext(item.rawPhoneNumber) }
    }
}
