/*
 * Turns the device contacts provider into a stream of contact lists, and writes a particular
 * contact through ContactWriter when contact-write permission is granted. While contacts-access
 * permission is reported as granted, it watches the Data table for changes and runs one read after
 * each throttled burst. Each read collects all visible email and phone rows on Threads.diskIO and
 * groups consecutive rows into Contact objects through ContactReader. contactsReadingInProgress is
 * set true before each read and false after it returns, and a list equal to the previous one is
 * dropped.
 */
package com.ixroren.service.db.addressbook

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.support.annotation.VisibleForTesting

import com.ixroren.core.Threads
import com.ixroren.core.model.type.ContactId
import com.ixroren.infra.createLogger
import com.ixroren.settings.Settings
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.Sql
import com.ixroren.utils.db.printLine
import com.ixroren.utils.concurrent.toSingle
import com.ixroren.utils.permissons.Permission
import com.ixroren.utils.permissons.getPermissionsManager
import com.ixroren.utils.rx.throttleFollowups
import com.ixroren.utils.second

import io.reactivex.Observable

import java.util.ArrayList
import java.util.concurrent.Callable

import org.slf4j.Logger

class AddressBook(private val context: Context) {

    val intents = Intents

    private val permissionsManager = context.getPermissionsManager()
    private val contactsPermissionStateChanged = permissionsManager
        .observePermission(Permission.ContactsAccess)

    /**
     * Cold stream: each subscriber registers its own observer on the Data URI, descendants
     * included, with callbacks on the main looper, and disposal unregisters it. Because
     * deliverSelfNotifications is true, changes made by this app also count.
     */
    private val contactUpdates = Observable.create<Unit> { emitter ->
        val contactObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                try {
                    emitter.onNext(Unit)
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            }

            override fun deliverSelfNotifications() = true
        }
        context.contentResolver.registerContentObserver(contentUri, true, contactObserver)
        emitter.setCancellable {
            context.contentResolver.unregisterContentObserver(contactObserver)
        }
    }

    private val contactsReadingInProgressImpl = RxVar(false)
    val contactsReadingInProgress: RxVal<Boolean> = contactsReadingInProgressImpl

    /**
     * flatMap merges rather than switches, so a false permission emission only stops new triggers
     * from that emission; a watcher started by an earlier true emission keeps running.
     * startWith(Unit) makes one read happen as soon as permission is granted, before any change
     * arrives.
     */
    val contactsObservable: Observable<List<Contact>> = contactsPermissionStateChanged
        .flatMap { store ->
            if (store) {
                contactUpdates
                    .throttleFollowups(1.second)
                    .startWith(Unit)
            } else {
                Observable.empty<Unit>()
            }
        }.flatMap {
            log?.debug("Contacts DB changed, querying new contacts list")
            contactsReadingInProgressImpl.value = true
            // The read runs on the disk IO pool, so the main-looper observer callbacks never block
            // on the query.
            Threads.diskIO
                .submit(Callable { getAllContactsIfPossible() })
                .toSingle()
                .toObservable()
                .doOnNext { result ->
                    log?.debug("Readed contacts list: {}", result)
                    // Cleared after each read, before distinctUntilChanged, so a read that yields a
                    // list equal to the previous one does not leave it set to true.
                    contactsReadingInProgressImpl.value = false
                }
        }.distinctUntilChanged()
        .doOnNext {
            log?.debug("Got new contacts list: {}", it)
        }

    /**
     * Adds KeKu to the contacts if is not already there
     */
    fun addKekuToContactsIfNeeded() = if (permissionsManager.isPermissionGranted(Permission.ContactsWrite)) {
        val settings = Settings(context)
        // The contact id stored in Settings is used to look up an existing entry, and a new one is
        // added only when findKekuContact returns null; without write permission the result is
        // null and nothing is written.
        val idOfKeKuContactInAddressBook = settings.idOfKeKuContactInAddressBook
        ContactWriter.findKekuContact(context, idOfKeKuContactInAddressBook)
            ?: addKekuToContacts()
    } else {
        null
    }

    /**
     * Adds KeKu to the contacts
     */
    fun addKekuToContacts() = if (permissionsManager.isPermissionGranted(Permission.ContactsWrite)) {
        ContactWriter.addKekuToContacts(context)
    } else {
        null
    }

    /**
     * Adds phone number to KeKu contact view
     */
    fun addPhoneToKekuContact(kekuContactId: ContactId, phoneNumber: String, label: String = "KeKu Smartdial") {
        if (permissionsManager.isPermissionGranted(Permission.ContactsWrite)) {
            ContactWriter.addPhoneToKekuContact(context, kekuContactId, phoneNumber, label)
        }
    }

    /**
     * Permission is checked again at read time because it can be revoked between the trigger and
     * the read; in that case the stream gets an empty list instead of an error.
     */
    private fun getAllContactsIfPossible() = if (permissionsManager.isPermissionGranted(Permission.ContactsAccess)) {
        getAllContacts()
    } else {
        emptyList()
    }

    private fun getAllContacts(): List<Contact> {
        if (printRawData) {
            printRawData()
        }
        // A null cursor yields an empty list, and use closes the cursor even if readContacts
        // throws.
        return queryForContactsRawData(dataKinds)?.use { readContacts(it) } ?: emptyList()
    }

    /**
     * Used only for debug purpose to ease development
     */
    private fun printRawData() {
        queryForContactsRawData(dataKinds)?.use { cursor ->
            val data = ArrayList<String>(cursor.count)
            while (cursor.moveToNext()) {
                data.add("${cursor.position} - ${cursor.printLine()}")
            }
            data.forEach { log?.debug(it) }
        }
    }

    private fun queryForContactsRawData(dataKinds: Array<String>): Cursor? {
        // A null projection returns all columns, and the selection keeps only the email and phone
        // mimetypes in visible groups, bound through placeholders. Sorting by display name and
        // then contact id keeps all rows of one contact adjacent, which readContacts depends on.
        return context.contentResolver.query(
            contentUri,
            null,
            "mimetype IN (${Sql.placeholderForArray(arrayOf<Any?>(*dataKinds))}) AND in_visible_group = 1",
            dataKinds,
            "display_name ASC, contact_id ASC"
        )
    }

    companion object {
        private const val debugContactsReading = false
        private const val printRawData = false
        internal val contentUri: Uri = ContactsContract.Data.CONTENT_URI
        private val dataKinds = arrayOf<String>(
            "vnd.android.cursor.item/email_v2"
            , "vnd.android.cursor.item/phone_v2"
        )

        private val logger: Logger by lazy { createLogger(AddressBook::class.java) }

        // Contacts reading is logged only when debugContactsReading is on
        internal val log: Logger?
            get() = if (debugContactsReading) logger else null

        /**
         * Walks the cursor once. ContactReader starts a builder at the current row, and the
         * following rows are consumed while the builder accepts them. The first row it rejects
         * stays current and starts the next round. A row for which read returns null is skipped.
         * For rows A-phone, A-email, B-phone, the builder for A takes A-email, stops at B-phone
         * and builds A, and then B is read. Contacts with neither emails nor phones are dropped.
         */
        @VisibleForTesting
        internal fun readContacts(cursor: Cursor): List<Contact> {
            val cursorAdapter = CursorAdapter(cursor)
            val result = ArrayList<Contact>()
            if (cursorAdapter.init()) {
                do {
                    val builder = ContactReader.read(cursorAdapter)
                    if (builder != null) {
                        do {
                            // When advance fails, the inner loop ends, and the outer isValid check
                            // then ends the walk.
                            val canAdvance = cursorAdapter.advance()
                            if (canAdvance && builder.canConsumeRow(cursorAdapter)) {
                                builder.consumeRow(cursorAdapter, log)
                            } else {
                                break
                            }
                        } while (true)
                        val contact = builder.build()
                        if (contact.hasEmailsOrPhones()) {
                            result.add(contact)
                        }
                    } else {
                        cursorAdapter.advance()
                    }
                } while (cursorAdapter.isValid())
            }
            return result
        }

        private fun Contact.hasEmailsOrPhones(): Boolean {
            return emails.isNotEmpty() || phoneNumbers.isNotEmpty()
        }
    }
}
