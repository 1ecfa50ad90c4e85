/*
 * Wraps the Long row id of a contact in the Android contacts provider, which Jackson writes as the
 * bare number. uri appends the id to the contacts content URI, and bundleCodec saves and restores
 * the id under one Bundle key.
 */
package com.ixroren.core.model.type

import android.content.ContentUris
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.ixroren.utils.BundleCodec
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

data class ContactId(
		@get:JsonValue override val raw: Long) : Id<Long> {

	val uri: Uri get() = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, raw)

	companion object {

		@JsonCreator
		@JvmStatic
		@JvmName("raw")
		fun raw(raw: String) = ContactId(raw.toLong())

		val bundleCodec = object : BundleCodec<ContactId> {

			// A Bundle without the key makes getLong return 0, giving ContactId(0).
			override fun readBundle(bundle: Bundle): ContactId {
				return ContactId(bundle.getLong("contactId"))
			}

			override fun writeBundle(value: ContactId, bundle: Bundle) {
				bundle.putLong("contactId", value.raw)
			}
		}
	}
}
