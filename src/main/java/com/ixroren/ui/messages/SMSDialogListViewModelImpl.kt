/*
 * Backs the dialog list screen by forwarding to the dialogs manager and contacts manager taken
 * from keku at construction. Each property getter reads the manager's value again on every access,
 * so nothing is cached or transformed here. Contact lookup searches by the number's E.164 string
 * form, and refresh is handed straight to the dialogs manager.
 */
package com.ixroren.ui.messages

import com.ixroren.core.Keku
import com.ixroren.core.model.contact.ContactsManager
import com.ixroren.core.model.sms.SMSDialog
import com.ixroren.core.model.sms.SMSDialogsManager
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.utils.RxVal

import io.reactivex.Observable

class SMSDialogListViewModelImpl(keku: Keku) : SMSDialogListViewModel {
    private val dialogsManager: SMSDialogsManager = keku.dialogsManager
    private val contactsManager: ContactsManager = keku.contactsManager

    override val isRefreshing: RxVal<Boolean>
        get() = dialogsManager.isRefreshing

    override val dialogs: RxVal<List<SMSDialog>>
        get() = dialogsManager.dialogs

    override val contactsUpdated: Observable<Unit>
        get() = contactsManager.changes

    override fun findContact(phoneNumber: PhoneNumber): Contact? =
        contactsManager.findByPhoneNumber(phoneNumber.e164String)


    override fun refresh() {
        dialogsManager.refresh()
    }
}
