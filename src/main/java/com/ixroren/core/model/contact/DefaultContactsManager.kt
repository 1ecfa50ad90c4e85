/*
 * Exposes the address book as a reactive contact list and keeps the server in step with it. Each
 * time the list stops changing for five seconds, it clears the server's copy, uploads the current
 * contacts, then fetches which contacts match Keku users and overwrites the local Keku user table.
 * Lookups scan the current list value. The Keku user and favourite managers are built over the
 * same sync database handle.
 */
package com.ixroren.core.model.contact

import android.content.Context

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.v1.contact.GetKekuUsersFromAddressBook
import com.ixroren.api.http.request.v1.contact.UploadContacts
import com.ixroren.api.type.KekuUserId
import com.ixroren.core.model.type.ContactId
import com.ixroren.infra.logger
import com.ixroren.service.db.ContSyncDbHandler
import com.ixroren.service.db.addressbook.AddressBook
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.settings.Settings
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.concurrent.DirectExecutor
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.mapValue
import com.ixroren.utils.toOption

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

class DefaultContactsManager(private val androidContext: Context,
                             private val kekuApiClient: KekuApiClient,
                             private val addressBook: AddressBook,
                             private val settings: Settings) : ContactsManager {
    private val log by logger()

    override val kekuUsers: DefaultKekuUsersManager = DefaultKekuUsersManager(ContSyncDbHandler.get(androidContext))
    override val favourites: DefaultFavouriteContactsManager = DefaultFavouriteContactsManager(ContSyncDbHandler.get(androidContext))

    override fun isUpdating(): RxVal<Boolean> = addressBook.contactsReadingInProgress

    /**
     * Starts as an empty list, so lookups made before the address book first emits find nothing.
     */
    override val contacts: RxVal<List<Contact>> = RxVal.memoizeOf(
            emptyList<Contact>(),
            addressBook.contactsObservable.doOnNext { log.debug("Contacts list was updated!") })

    /**
     * Drops the list itself, so subscribers only learn that something changed and must read
     * contacts.value for the data.
     */
    override val changes: Observable<Unit> by lazy { contacts.valueUpdates.map { } }

    /**
     * With debounce, a burst of updates less than five seconds apart gives a single sync, using
     * the last list emitted.
     */
    init {
        // Once the contact list settles, upload it and refresh the matched Keku users.
        contacts.valueUpdates.debounce(5, TimeUnit.SECONDS).subscribe { updatedContacts ->
            syncContactsToServer(updatedContacts).mapAsync {
                // The match query is chained onto the upload future, so it is issued after the
                // clear-and-upload sequence.
                getMatchedContactsFromServer()
            }.addCallback(object : ListenableFuture.Callback<Map<ContactId, KekuUserId>> {
                override fun onSuccess(result: Map<ContactId, KekuUserId>?) {
                    if (result != null) {
                        kekuUsers.overwrite(result)
                    } else {
                        // A null map is logged like a failure, and the Keku user table is left
                        // unchanged.
                        com.ixroren.utils.Futures.log.error("Failure: ", NullPointerException("Non-null result expected, but result was null"))
                    }
                }

                override fun onFailure(error: Throwable) {
                    com.ixroren.utils.Futures.log.error("Failure: ", error)
                }

            }, DirectExecutor)
        }
    }

    /**
     * Exact string match on the stored numbers, returning the first contact that has it, so
     * differently formatted numbers do not match.
     */
    override fun findByPhoneNumber(phoneNumber: String): Contact? {
        return contacts.value.find { it.phoneNumbers.contains(phoneNumber) }
    }

    override fun findById(id: ContactId): Contact? {
        return contacts.value.find { it.id == id }
    }

    /**
     * The result is derived again on each list update and becomes empty once the contact
     * disappears from the list.
     */
    override fun watchById(id: ContactId): RxVal<Option<Contact>> {
        return contacts.mapValue { it.find { it.id == id }.toOption() }
    }

    internal fun syncContactsToServer(contacts: List<Contact>): ListenableFuture<Unit> {
        val ownContactId = settings.idOfKeKuContactInAddressBook

        // The app's own entry in the address book is not uploaded.
        val contactInfos = contacts.filter { it.id != ownContactId }.map { contact ->
            val name: ContactName? = contact.name?.let { ContactName.get(it) }

            // The first name falls back to the whole name when it cannot be split, and to an empty
            // string when the contact has no name. The last name is then empty.
            UploadContacts.ContactInfo(
                    name?.first ?: contact.name ?: "",
                    name?.last ?: "",
                    null,
                    contact.id,
                    contact.emails.map { UploadContacts.Email(it) },
                    contact.phoneNumbers.map { UploadContacts.Phone(it) },
                    contact.id.rawString
            )
        }

        // The upload runs only after the clear request completes, so the server ends up holding
        // just this list.
        return kekuApiClient.execute(UploadContacts.clear())
                .mapAsync { kekuApiClient.execute(UploadContacts.upload(contactInfos)) }

    }

    internal fun getMatchedContactsFromServer(): ListenableFuture<Map<ContactId, KekuUserId>> {
        return kekuApiClient.execute(GetKekuUsersFromAddressBook())
    }
}
