/*
 * Declares the contact store: the full contact list, lookups by id and phone number, a change
 * stream and an updating flag. Two nested views cover favourites and the two-way mapping between
 * ContactId and KekuUserId.
 */
package com.ixroren.core.model.contact

import com.ixroren.api.type.KekuUserId
import com.ixroren.core.model.type.ContactId
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal

import io.reactivex.Observable

interface ContactsManager {

    val contacts: RxVal<List<Contact>>
    /**
     * Default method that converts the number to its E.164 string and delegates to the String
     * overload.
     */
    fun findByPhoneNumber(phoneNumber: PhoneNumber): Contact? =
            findByPhoneNumber(phoneNumber.e164String)

    fun watchById(id: ContactId): RxVal<Option<Contact>>
    fun findById(id: ContactId): Contact?
    fun findByPhoneNumber(phoneNumber: String): Contact?
    val favourites: Favourites
    val kekuUsers: KekuUsers
    val changes: Observable<Unit>
    fun isUpdating(): RxVal<Boolean>

    interface Favourites {
        fun isNotEmpty(): Boolean
        fun remove(contactId: ContactId)
        fun add(contactId: ContactId)
        fun contains(contactId: ContactId): Boolean
        fun asSet(): Set<ContactId>
        fun asObservableSet(): RxVal<Set<ContactId>>
    }

    interface KekuUsers {
        /**
         * The two get operators look up the mapping in either direction and may return null.
         */
        operator fun get(contactId: ContactId): KekuUserId?
        operator fun get(kekuUserId: KekuUserId): ContactId?
        fun contains(contactId: ContactId): Boolean
        fun asSet(): Set<ContactId>
        fun asObservableSet(): RxVal<Set<ContactId>>
        fun overwrite(newData: Map<ContactId, KekuUserId>)
    }
}
