/*
 * Contract for the SMS dialog list screen: observable dialogs and refresh state, a signal that
 * contacts changed, a manual refresh, and a contact lookup by phone number.
 */
package com.ixroren.ui.messages

import com.ixroren.core.model.sms.SMSDialog
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.utils.RxVal

import io.reactivex.Observable

interface SMSDialogListViewModel {
    fun findContact(phoneNumber: PhoneNumber): Contact?
    val dialogs: RxVal<List<SMSDialog>>
    val isRefreshing: RxVal<Boolean>
    val contactsUpdated: Observable<Unit>
    fun refresh()
}
