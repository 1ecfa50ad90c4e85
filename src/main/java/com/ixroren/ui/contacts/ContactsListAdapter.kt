/*
 * Feeds a ListView with one row per contact. Each row shows the avatar loaded through Glide, the
 * contact's name, and a badge that appears only when the view model reports the contact as a Keku
 * user. The owning screen assigns `data` to refresh the list, and getView builds rows on demand,
 * reusing recycled views where it can.
 */
package com.ixroren.ui.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixroren.core.model.type.ContactId
import com.ixroren.infra.logger
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.ui.ImageLoadingParameters

import org.Keku.R

class ContactsListAdapter(
    private val contactsListViewModel: ContactsListViewModel
) : BaseAdapter() {
    private val log by logger()

    /**
     * Assigning a new list is the only way to change the rows; the setter calls
     * notifyDataSetChanged so the ListView asks again for the count and the views.
     */
    var data = emptyList<Contact>()
        set(value) {
            log.debug("Contact list changed, size = {}", value.size)
            field = value
            notifyDataSetChanged()
        }

    override fun isEnabled(position: Int) =
        true

    override fun areAllItemsEnabled() =
        true

    override fun isEmpty() =
        data.isEmpty()

    override fun getCount() =
        data.size

    override fun getItem(position: Int) =
        data[position]

    /**
     * Ids are just positions, so the same contact can get a different id after the data changes.
     */
    override fun getItemId(position: Int) =
        position.toLong()

    /**
     * A null id counts as not a Keku user, and the view model is not asked.
     */
    private fun isKekuUser(contId: ContactId?) =
        contId != null && contactsListViewModel.isKekuUser(contId)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.listviewcontactskeku, parent, false)

        val avatarView = rowView.findViewById<View>(R.id.View01) as ImageView
        val nameView = rowView.findViewById<View>(R.id.View02) as TextView
        val badgeView = rowView.findViewById<View>(R.id.View03) as ImageView

        val contact = getItem(position)

        val isKekuUser = isKekuUser(contact.id)

        Glide.with(avatarView)
            .load(contact.id.uri)
            .apply(ImageLoadingParameters.contactListAvatars)
            .into(avatarView)

        nameView.text = contact.name
        // Resource 0 clears the background, so a recycled row that showed a badge loses it.
        badgeView.setBackgroundResource(if (isKekuUser) R.drawable.free_call_badge else 0)
        return rowView
    }
}
