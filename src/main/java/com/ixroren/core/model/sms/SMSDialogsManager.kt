/*
 * Declares a set of SMS dialogs: an observable list of dialogs, a refresh flag, lookup by
 * opponent, refresh, and sending a priced message.
 */
package com.ixroren.core.model.sms

import com.ixroren.api.struct.Rates
import com.ixroren.api.struct.SMS
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.RxVal
import com.ixroren.utils.concurrent.ListenableFuture

interface SMSDialogsManager {

  val dialogs: RxVal<List<SMSDialog>>

  val isRefreshing: RxVal<Boolean>

  fun getDialog(opponent: SMS.Opponent): SMSDialog?

  fun refresh()

  fun sendMessage(phoneNumber: PhoneNumber, message: String, rates: Rates): ListenableFuture<Unit>

}
