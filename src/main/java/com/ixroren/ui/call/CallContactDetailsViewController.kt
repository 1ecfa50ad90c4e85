/*
 * Shows the other party's photo and name. The photo is loaded with Glide from the contact id's
 * uri. The name falls back from the contact name to the SIP number, or to "Unknown" when there is
 * nothing usable.
 */
package com.ixroren.ui.call

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixroren.core.model.type.ContactId
import com.ixroren.ui.ImageLoadingParameters
import com.ixroren.ui.utils.castRequiredViewOrThrow

import org.Keku.R

class CallContactDetailsViewController(private val activity: Activity) {

    private val freeContactPhoto: ImageView =
            castRequiredViewOrThrow(R.id.opponent_photo, activity.findViewById(R.id.opponent_photo), ImageView::class)
    private val freeContactName: TextView =
            castRequiredViewOrThrow(R.id.opponent_name, activity.findViewById(R.id.opponent_name), TextView::class)

    fun bind(sipNumber: String, contactId: ContactId?, contactName: String?) {
        Glide.with(freeContactPhoto).load(contactId?.uri).apply(ImageLoadingParameters.contactDetailsAvatar).into(freeContactPhoto)

        freeContactName.text = displayedContactName(sipNumber, contactName)
    }

    /**
     * A blank name counts as missing. For example, a name of "  " with the number "alice" shows
     * "alice", while an empty number, or one containing "Restricted", shows "Unknown".
     */
    private fun displayedContactName(sipNumber: String, contactName: String?) =
            if (contactName != null && contactName.isNotBlank()) {
                contactName
            } else if (sipNumber.isEmpty() || sipNumber.contains("Restricted")) {
                "Unknown"
            } else {
                sipNumber
            }

}
