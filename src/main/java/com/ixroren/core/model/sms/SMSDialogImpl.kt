/*
 * Holds one opponent's SMS messages in an observable list kept sorted by createdAt. Each change
 * builds a new list and assigns it to messages.value, so observers see a whole new snapshot.
 */
package com.ixroren.core.model.sms

import com.ixroren.api.struct.SMS
import com.ixroren.api.type.SMSStatus
import com.ixroren.core.model.type.OrderId
import com.ixroren.utils.RxVar

internal class SMSDialogImpl(override val opponent: SMS.Opponent): SMSDialog {

  override val messages = RxVar<List<SMS>>(emptyList())

  fun replaceMessagesList(smsList: List<SMS>) {
    messages.value = smsList.sortedBy { it.createdAt }
  }

  fun appendMessages(smsList: List<SMS>) {
    val current = messages.value
    val smsIds = smsList.map { it.id }.toSet()
    // Incoming messages replace existing ones with the same id instead of duplicating them. For
    // example, current [a1, b1] plus incoming [b2, c] gives [a1, b2, c] after sorting.
    messages.value = (current.filter { smsIds.contains(it.id).not() } + smsList)
        .sortedBy { it.createdAt }
  }

  fun putStatusUpdates(statusUpdates: Map<OrderId, SMSStatus>): List<SMS> {
    val current = messages.value
    // Each position holds a copied message whose status differs, or null. The zip below relies on
    // this list lining up index by index with current.
    val changedMessages = current.map {
      val newStatus = statusUpdates[it.id]?.toToApiSmsStatus()
      if (newStatus != null && newStatus != it.status) {
        it.copy(status = newStatus)
      }
      else null
    }
    messages.value = current.zip(changedMessages).map { (oldMsg, newMsg) ->
      newMsg ?: oldMsg
    }
    // Only messages whose status actually changed are returned. Unknown ids and identical statuses
    // yield nothing.
    return changedMessages.filterNotNull()
  }

}
