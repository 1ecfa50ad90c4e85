/*
 * Adapter for the dialog list. Assigning dialogsList re-sorts the dialogs and refreshes the whole
 * list, and each bind looks up the opponent's contact through the injected resolver.
 */
package com.ixroren.ui.messages

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.ixroren.core.model.sms.SMSDialog
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.ui.utils.inflateChild

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import org.Keku.R

class DialogsAdapter(
    private val resolveContact: (phoneNumber: PhoneNumber) -> Contact?
) : RecyclerView.Adapter<DialogViewHolder>() {

    /**
     * One subject is handed to every holder, so a single subscription on itemClicked receives
     * clicks from all rows.
     */
    private val itemClickedSubject = PublishSubject.create<SMSDialog>()
    val itemClicked: Subject<SMSDialog>
        get() = itemClickedSubject

    // Most recently active dialogs come first
    var dialogsList: List<SMSDialog> = listOf()
        set(value) {
            // A dialog with no messages sorts on a null key, which counts as the smallest value,
            // so it lands at the end.
            field = value.sortedByDescending {
                it.messages.value.lastOrNull()?.createdAt
            }
            notifyDataSetChanged()
        }

    override fun getItemCount() = dialogsList.size

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        val dialog = dialogsList[position]
        // If the opponent has no phone number, the lookup is skipped and the row is bound with a
        // null contact.
        val contact = dialog.opponent.phoneNumber?.let {
            resolveContact(it)
        }
        holder.bind(dialog, contact)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder {
        val view = parent.inflateChild(R.layout.sms_dialog_view)
        return DialogViewHolder(view, itemClickedSubject)
    }

}
