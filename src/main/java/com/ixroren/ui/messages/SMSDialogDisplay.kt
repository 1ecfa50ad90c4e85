/*
 * Titles a dialog as "contact name (opponent name)", falling back to the opponent's own display
 * name when there is no contact or it has no name.
 */
package com.ixroren.ui.messages

import com.ixroren.api.struct.SMS
import com.ixroren.service.db.addressbook.Contact

object SMSDialogDisplay {

    fun displayName(opponent: SMS.Opponent, contact: Contact?): String {
        val contactName = contact?.name
        return if (contactName == null) opponent.displayName else "$contactName (${opponent.displayName})"
    }
}
