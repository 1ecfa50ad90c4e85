/*
 * Turns a contact list, a set of favourite contact ids and the typed query into one flat list of
 * header rows, number rows and a typed-number row for a RecyclerView. Setting contacts, favourites
 * or phoneNumberInput rebuilds that list from all three current values, and every rebuild redraws
 * the whole list. Bound row views push tapped numbers into one subject, which callers observe
 * through phoneNumberClicked.
 */
package com.ixroren.ui.messages

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.ixroren.core.model.type.ContactId
import com.ixroren.core.model.type.RawPhoneNumber
import com.ixroren.core.model.type.isLikePhoneNumber
import com.ixroren.core.model.type.toRawPhoneNumberOrNull
import com.ixroren.service.db.addressbook.Contact

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NewDialogContactsAdapter : RecyclerView.Adapter<NewDialogItemView>() {
    sealed class Item {
        data class UserInput(val rawPhoneNumber: RawPhoneNumber) : Item()
        data class Number(
            val contact: Contact,
            val rawPhoneNumber: RawPhoneNumber
        ) : Item()
        /**
         * The constructor is private, but invoke keeps Group('B') callable, and as a data class
         * Group('?') equals Unknown, so headers compare by their character alone.
         */
        data class Group private constructor(val char: Char) : Item() {
            companion object {
                val Favourites = Group('\u2605')
                val Unknown = Group('?')

                operator fun invoke(char: Char) = Group(char)
            }
        }
    }

    private val phoneNumberClickedSubject = PublishSubject.create<RawPhoneNumber>()

    /**
     * Exposed only as an Observable, so callers can observe but not emit; only the row views given
     * the subject in onBindViewHolder emit into it.
     */
    val phoneNumberClicked: Observable<RawPhoneNumber> = phoneNumberClickedSubject

    private var model: List<Item> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var contacts: List<Contact> = emptyList()
        set(value) {
            field = value
            rebuildModel(value, favourites, phoneNumberInput)
        }

    var favourites: Set<ContactId> = emptySet()
        set(value) {
            field = value
            rebuildModel(contacts, value, phoneNumberInput)
        }

    var phoneNumberInput: String = ""
        set(value) {
            field = value
            rebuildModel(contacts, favourites, value)
        }

    private fun rebuildModel(contacts: List<Contact>, favourites: Set<ContactId>, phoneNumberInput: String) {
        // The query is split on single spaces, so "ann sm" gives the words "ann" and "sm".
        val filter = phoneNumberInput.split(' ')
        // A query that parses as a number becomes a single UserInput row placed ahead of every
        // group.
        val userInput = phoneNumberInput.toRawPhoneNumberOrNull()?.let(Item::UserInput)
        val prefix = listOfNotNull(userInput)
        // groupBy keeps groups in the order their first contact appears, so the caller's contact
        // order decides header order; nothing is sorted here.
        val allContacts = contacts
            .groupBy { getGroup(it, favourites) }
            .flatMap { contactsWithGroup ->
                val contacts = contactsWithGroup.value

                val numbers = contacts
                    .flatMap { it.toNumbersWithGroup() }
                    .filter { applyFilter(filter, it) }

                // Groups without any matching number are left out entirely
                if (numbers.isNotEmpty()) listOf(contactsWithGroup.key) + numbers else emptyList()
            }
        model = prefix + allContacts
    }

    /**
     * These codes must match the cases in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = when (model[position]) {
        is Item.Group -> 0
        is Item.Number -> 1
        is Item.UserInput -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewDialogItemView = when(viewType) {
        0 -> GroupItemView(parent)
        1 -> ContactItemView(parent)
        2 -> UserInputView(parent)
        else -> throw IllegalArgumentException("Unsupported view type: $viewType")
    }

    override fun onBindViewHolder(holder: NewDialogItemView, position: Int) {
        when (holder) {
            is GroupItemView ->
                holder.bind(model[position] as Item.Group)
            is ContactItemView -> {
                // The preceding item is passed only when it is also a number row; a header or the
                // UserInput row above gives null.
                val prev: Item.Number? = if (position == 0) null else model[position - 1] as? Item.Number
                holder.bind(
                    model[position] as Item.Number,
                    prev,
                    phoneNumberClickedSubject
                )
            }
            is UserInputView ->
                holder.bind(model[position] as Item.UserInput, phoneNumberClickedSubject)
        }
    }

    override fun getItemCount(): Int = model.size

    companion object {
        /**
         * Gives one row per phone number, so a contact with three numbers yields three rows
         * sharing the same Contact.
         */
        private fun Contact.toNumbersWithGroup(): List<Item.Number> {
            return phoneNumbers.map { number -> Item.Number(this, RawPhoneNumber(number)) }
        }

        /**
         * A single word that isLikePhoneNumber accepts is checked against the number with
         * RawPhoneNumber.contains. Otherwise every word must occur in the name, ignoring case, so
         * "ann sm" keeps "Anna Smith", and contacts without a name never match.
         */
        private fun applyFilter(filter: List<String>, contactItem: Item.Number): Boolean {
            val name = contactItem.contact.name

            val filtered = when {
                filter.isEmpty() -> true
                filter.size == 1 && filter.first().isLikePhoneNumber() ->
                    contactItem.rawPhoneNumber.contains(filter.first())
                name != null -> filter.all {
                    name.contains(it, ignoreCase = true)
                }
                else -> false
            }
            return filtered
        }

        /**
         * Favourites take the star header before the name is looked at. A null or blank name falls
         * under '?'. Otherwise the header is the first character of the trimmed name with its case
         * kept, so " bob" goes under 'b' and "Bob" under 'B'.
         */
        private fun getGroup(contact: Contact, favourites: Set<ContactId>) = when {
            contact.id in favourites -> Item.Group.Favourites
            contact.name.isNullOrBlank() -> Item.Group.Unknown
            else -> Item.Group(contact.name!!.trim().first())
        }
    }
}
