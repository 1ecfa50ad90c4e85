/*
 * Keeps favourite contact ids in a reactive set that is loaded from the sync database on first
 * use. Each add or remove replaces the set in memory and then writes the change to the database.
 */
package com.ixroren.core.model.contact

import com.ixroren.core.model.type.ContactId
import com.ixroren.service.db.ContSyncDb
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar

import java.util.Collections

class DefaultFavouriteContactsManager(private val cdb: ContSyncDb) : ContactsManager.Favourites {
    private val favouriteContactIds: RxVar<Set<ContactId>> by lazy { RxVar(cdb.getFavorites().toSet()) }

    override fun asObservableSet(): RxVal<Set<ContactId>> = favouriteContactIds

    override fun asSet(): Set<ContactId> = Collections.unmodifiableSet(favouriteContactIds.value)

    override fun add(contactId: ContactId) {
        // Assigning a new set, not mutating the old one, is what makes subscribers of
        // asObservableSet see the change.
        favouriteContactIds.value += contactId
        cdb.addContactToFavorites(contactId)
    }

    override fun remove(contactId: ContactId) {
        favouriteContactIds.value -= contactId
        cdb.deleteContactFromFavorites(contactId)
    }

    override fun contains(contactId: ContactId): Boolean = contactId in asSet()

    override fun isNotEmpty(): Boolean = asSet().isNotEmpty()
}
