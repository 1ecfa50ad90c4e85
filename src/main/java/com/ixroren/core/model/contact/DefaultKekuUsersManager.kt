/*
 * Keeps an in-memory map from contact IDs to keku user IDs in a reactive variable and mirrors
 * every replacement into the contact-sync database. Reads always use the latest map, and the
 * observable key set is re-derived whenever overwrite swaps the map.
 */
package com.ixroren.core.model.contact

import com.ixroren.api.type.KekuUserId
import com.ixroren.core.model.type.ContactId
import com.ixroren.service.db.ContSyncDb
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.mapValue
import org.slf4j.Logger

class DefaultKekuUsersManager(
  private val cdb: ContSyncDb
) : ContactsManager.KekuUsers {

  private val log: Logger by lazy { com.ixroren.infra.createLogger(DefaultKekuUsersManager::class.java) }

  private val data = RxVar(mapOf<ContactId, KekuUserId>())


  override fun overwrite(newData: Map<ContactId, KekuUserId>) {
    log.debug("Got keku users presence: {}", newData)
    // Memory is updated before the database write, so observers already see the new keys even if
    // persisting then throws.
    data.value = newData
    cdb.overwriteContactsList(newData)
  }

  override fun asObservableSet(): RxVal<Set<ContactId>> {
    return data.mapValue { it.keys }
  }

  override fun asSet(): Set<ContactId> {
    return data.value.keys
  }

  override fun get(contactId: ContactId): KekuUserId? {
    return data.value.get(contactId)
  }

  override fun get(kekuUserId: KekuUserId): ContactId? {
    // The reverse lookup scans every entry; if several contacts share a user ID, the first one in
    // map iteration order wins.
    return data.value.entries.find { it.value == kekuUserId }?.key
  }

  override fun contains(contactId: ContactId): Boolean {
    return data.value.get(contactId) != null
  }
}
