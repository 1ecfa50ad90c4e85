/*
 * Defines the contacts list screen's contract: observable contacts and a derived State, plus
 * writable kind and filter inputs, and a factory that folds permission, emptiness and loading
 * flags into one State.
 */
package com.ixroren.ui.contacts

import com.ixroren.core.model.type.ContactId
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.utils.RxVal

interface ContactsListViewModel {
    sealed class State {
        object Loading : State()
        object NoPermissions : State ()
        data class EmptyTab(val contactsKind: ContactsKind) : State()
        data class DisplayData(val contactsKind: ContactsKind) : State()


        companion object {
            internal operator fun invoke(
                contactsKind: ContactsKind,
                isEmpty: Boolean,
                isLoading: Boolean,
                isPermissionGranted: Boolean
            ): State {
                // Permission is checked first, so denied permission wins even while loading;
                // loading shows only on an empty list, e.g. isEmpty=false with isLoading=true
                // gives DisplayData.
                return when {
                    !isPermissionGranted -> NoPermissions
                    isEmpty && isLoading -> Loading
                    isEmpty -> EmptyTab(contactsKind)
                    else -> DisplayData(contactsKind)
                }
            }
        }
    }

    fun isKekuUser(contId: ContactId): Boolean

    val contacts: RxVal<List<Contact>>

    val state: RxVal<State>

    var contactsKind: ContactsKind

    var filter: String?
}
