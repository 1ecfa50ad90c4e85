/*
 * Declares a store mapping ContactId to KekuUserId, with lookup in both directions, a bulk write
 * from a map, and removal by ContactId.
 */
package com.ixroren.service.db.mapper

import com.ixroren.api.type.KekuUserId
import com.ixroren.core.model.type.ContactId

interface ContactsMapper {
    fun overwriteContactsList(contacts: Map<ContactId, KekuUserId>)
    fun getKekuId(contactId: ContactId): KekuUserId?
    fun getContactId(kekuId: KekuUserId): ContactId?
    fun deleteContact(contactId: ContactId)
}
