/*
 * Turns contacts-provider cursor rows, each holding one email or phone value, into Contact
 * objects. read checks a row and seeds a ContactBuilder from it. Later rows with the same id are
 * merged in through canConsumeRow and consumeRow, and build yields the Contact. Emails are
 * lowercased and trimmed and phones cut down to digits and plus signs, so equal values from
 * different rows compare equal.
 */
package com.ixroren.service.db.addressbook

import android.net.Uri
import com.ixroren.core.model.type.ContactId
import com.ixroren.utils.Try
import com.ixroren.utils.or
import org.slf4j.Logger
import java.io.IOException
import java.util.Locale

object ContactReader {

    /**
     * Returns null if the row can't be read or reading it fails.
     */
    fun read(cursorAdapter: CursorAdapter): ContactBuilder? {
        return try {
            Try.success(if (canReadRow(cursorAdapter)) ContactBuilder(cursorAdapter) else null)
        } catch (e: Throwable) {
            Try.failure(e)
        }.orNull()
    }

    /**
     * Locale.ENGLISH keeps the lowercasing the same whatever the device locale is; for example "
     * Foo@Bar " becomes "foo@bar".
     */
    private fun normalizeContactEmail(contactData: String) = contactData.toLowerCase(Locale.ENGLISH).trim()

    private val phoneNumberChars = ('0'..'9').plus('+').toSet()
    @Throws(IOException::class)
    private fun normalizePhoneNumber(phoneNumber: String): String {
        val sb = StringBuilder()
        for (i in phoneNumber) {
            if (phoneNumberChars.contains(i)) {
                sb.append(i)
            }
        }

        return sb.toString()
    }

    private fun canReadRow(cursorAdapter: CursorAdapter) =
            cursorAdapter.hasId() && cursorAdapter.isEmailOrPhoneNumberRow() && cursorAdapter.hasData()


    private fun initialEmails(cursorAdapter: CursorAdapter): MutableList<String> {
        return if (cursorAdapter.isEmailRow()) {
            listOf(
                    normalizeContactEmail(cursorAdapter.getData())
            ).toMutableList()
        } else mutableListOf()
    }

    @Throws(IOException::class)
    private fun initialPhones(cursorAdapter: CursorAdapter): MutableList<String> {
        return if (cursorAdapter.isPhoneNumberRow()) {
            val phones = normalizePhoneNumber(cursorAdapter.getData())
            if (phones.isNotBlank()) listOf(phones).toMutableList() else mutableListOf()
        } else mutableListOf()
    }

    /**
     * Holds the data for one contact id across rows. Name and avatar fields can be filled in by
     * later rows, while the id and lookup key stay those of the seeding row.
     */
    data class ContactBuilder(
            val itemId: Long,
            var displayName: String?,
            var avatarPreviewUri: Uri?,
            var avatarUri: Uri?,
            val emails: MutableList<String>,
            val phones: MutableList<String>,
            val lookupKey: String
    ) {
        @Throws(IOException::class)
        constructor(cursorAdapter: CursorAdapter) : this(
                cursorAdapter.getId(),
                cursorAdapter.getNameOption(),
                cursorAdapter.getAvatarPreviewUri(),
                cursorAdapter.getAvatarUri(),
                initialEmails(cursorAdapter),
                initialPhones(cursorAdapter),
                cursorAdapter.getLookupKey()
        )

        /**
         * Call this before consumeRow, which does not compare ids itself.
         */
        fun canConsumeRow(cursorAdapter: CursorAdapter) =
                canReadRow(cursorAdapter) && cursorAdapter.getId() == itemId

        fun consumeRow(cursorAdapter: CursorAdapter, log: Logger?): ContactBuilder {
            try {
                val contactData = cursorAdapter.getData()

                // Any row that is not an email row is handled as a phone row, which holds because
                // canReadRow only admits those two kinds.
                if (cursorAdapter.isEmailRow()) {
                    emails.add(normalizeContactEmail(contactData))
                } else {
                    val phone = normalizePhoneNumber(contactData)
                    // Phones are kept unique, so a number that appears on two rows is stored once.
                    if (phone.isNotBlank() && !phones.contains(phone)) {
                        phones.add(phone)
                    }
                }
                avatarPreviewUri = avatarPreviewUri or cursorAdapter.getAvatarPreviewUri()
                avatarUri = avatarUri or cursorAdapter.getAvatarUri()
                displayName = displayName or cursorAdapter.getNameOption()

            } catch (e: Exception) {
                log?.error("Failed to consume row: ", e)
            }
            return this
        }

        fun build(): Contact {
            return Contact(
                    ContactId(itemId),
                    displayName,
                    phones,
                    emails,
                    avatarPreviewUri,
                    avatarUri,
                    lookupKey
            )
        }
    }
}
