/*
 * Holds a single immutable Data snapshot in an RxVar and derives the visible contact list from it,
 * first by kind and then by a name filter. The contact manager's contacts, Keku-user set and
 * favourites each replace their part of the snapshot via copy, as do the kind and filter setters.
 * The snapshot, the manager's updating flag and the contacts permission are merged into a State
 * stream whose first value comes from their current values.
 */
package com.ixroren.ui.contacts

import com.ixroren.android.KekuFragment
import com.ixroren.android.RxLifecycleOwner
import com.ixroren.core.model.contact.ContactsManager
import com.ixroren.core.model.type.ContactId
import com.ixroren.infra.logger
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.mapValue
import com.ixroren.utils.modify
import com.ixroren.utils.permissons.Permission
import io.reactivex.rxkotlin.Observables

class ContactsListViewModelImpl(
        fragment: KekuFragment,
        private val contactsManager: ContactsManager
) : ContactsListViewModel, RxLifecycleOwner by fragment {
    private val log by logger()

    data class Data(
            val allContacts: List<Contact> = emptyList(),
            val kekuUsers: Set<ContactId> = emptySet(),
            val favourites: Set<ContactId> = emptySet(),
            val contactsKind: ContactsKind = ContactsKind.All,
            val filter: String? = null
    ) {
        // Computed once at construction, so every copy recomputes it; e.g. kind Favourites,
        // favourites {2}, contacts with ids 1 and 2 gives just contact 2, which is then
        // name-filtered.
        val contactsList: List<Contact> = when (contactsKind) {
            ContactsKind.All -> allContacts
            ContactsKind.KekuUsers -> allContacts.filter { it.id in kekuUsers }
            ContactsKind.Favourites -> allContacts.filter { it.id in favourites }
        }.applyFilter(filter)

        private fun List<Contact>.applyFilter(filter: String?): List<Contact> =
                when {
                    // A null or whitespace-only filter such as "  " returns the list unchanged.
                    filter.isNullOrBlank() -> this
                    else -> filter {
                        // Case-insensitive substring match; while a filter is set, contacts with a
                        // null name are always dropped.
                        it.name?.toLowerCase()?.contains(filter.toLowerCase()) == true
                    }
                }
    }

    /**
     * Every change goes through modify with copy, so each update yields a whole new Data and a
     * fresh contactsList.
     */
    private val data = RxVar(Data())
    override val contacts: RxVal<List<Contact>> = data.mapValue { it.contactsList }

    override var contactsKind: ContactsKind
        get() = data.value.contactsKind
        set(value) {
            data.modify { copy(contactsKind = value) }
        }

    override var filter: String?
        get() = data.value.filter
        set(value) {
            data.modify { copy(filter = value) }
        }

    /**
     * Queries the manager directly, not the snapshot, so it can answer before the bound kekuUsers
     * set has been copied in.
     */
    override fun isKekuUser(contId: ContactId): Boolean =
            contactsManager.kekuUsers.contains(contId)

    override val state: RxVal<ContactsListViewModel.State>

    init {
        // Each source replaces only its own field, keeping the kind and filter already chosen.
        contactsManager.contacts.uiBind { data.modify { copy(allContacts = it) } }
        contactsManager.kekuUsers.asObservableSet().uiBind { data.modify { copy(kekuUsers = it) } }
        contactsManager.favourites.asObservableSet().uiBind { data.modify { copy(favourites = it) } }

        val contactsPermission = fragment.permissionsManager.permissionState(Permission.ContactsAccess)
        val contactsUpdating = contactsManager.isUpdating()
        // state has no initializer, so it must be assigned here; data is already set by then,
        // since property initializers above run first.
        state = mergeState(data, contactsUpdating, contactsPermission)
    }

    private fun mergeState(data: RxVal<Data>, isLoading: RxVal<Boolean>, contactsPermission: RxVal<Boolean>): RxVal<ContactsListViewModel.State> {
        val merger = this::createState
        // The first argument is built synchronously from current values, so state has a value
        // before any stream emits.
        return RxVal.memoizeOf(
                merger(data.value, isLoading.value, contactsPermission.value),
                Observables.combineLatest(
                        data.observableValue,
                        // each loading change is held back until the next data update
                        isLoading.observableValue
                                .delay {
                                    data.valueUpdates
                                }
                                .startWith(isLoading.observableValue),
                        contactsPermission.observableValue,
                        merger
                )
                        .doOnNext {
                            log.debug("New state: {}", it)
                        }
        )
    }


    /**
     * The empty flag uses the filtered list, so a filter with no matches reports empty even when
     * contacts exist.
     */
    private fun createState(data: Data, isLoading: Boolean, haveContactsPermission: Boolean) =
            ContactsListViewModel.State(data.contactsKind, data.contactsList.isEmpty(), isLoading, haveContactsPermission)

}
