/*
 * One row of the new-dialog list, offering to send to the number the user typed. Each bind shows
 * the default avatar, a "send to" label and the formatted number. Tapping the row passes the raw
 * number to the given observer.
 */
package com.ixroren.ui.messages

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixroren.core.model.type.RawPhoneNumber
import com.ixroren.ui.ImageLoadingParameters
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.inflateChild
import com.ixroren.ui.utils.visible

import io.reactivex.Observer

import org.Keku.R

class UserInputView(parent: ViewGroup) :
    NewDialogItemView(parent.inflateChild(R.layout.new_dialog_number_item)) {

    /**
     * Each view is looked up lazily on first access and then cached. It throws if the id is
     * missing or has the wrong type.
     */
    private val avatarView: ImageView by lazy { castRequiredViewOrThrow(R.id.avatar, root.findViewById<View>(R.id.avatar), ImageView::class) }
    private val contactNameView: TextView by lazy { castRequiredViewOrThrow(R.id.contact_title, root.findViewById<View>(R.id.contact_title), TextView::class) }
    private val phoneNumberView: TextView by lazy { castRequiredViewOrThrow(R.id.phone_number, root.findViewById<View>(R.id.phone_number), TextView::class) }

    fun bind(item: NewDialogContactsAdapter.Item.UserInput, phoneNumberClickedObserver: Observer<RawPhoneNumber>) {
        // A typed number has no contact photo, so the placeholder drawable is always loaded.
        Glide.with(avatarView).load(R.drawable.contact_noimage_default)
            .apply(ImageLoadingParameters.contactListAvatars).into(avatarView)
        contactNameView.setText(R.string.send_to)
        phoneNumberView.text = item.rawPhoneNumber.formatted

        // Both views are forced visible on every bind, whatever state they were in before.
        avatarView.visible = true
        contactNameView.visible = true

        // Each bind replaces the listener, so the row reports only its latest number, and it
        // reports the raw form rather than the formatted text.
        root.setOnClickListener { phoneNumberClickedObserver.onNext(item.rawPhoneNumber) }
    }
}
