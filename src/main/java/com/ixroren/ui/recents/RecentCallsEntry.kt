/*
 * Pairs a recent call with its matching contact, which is null when there is no match.
 */
package com.ixroren.ui.recents

import com.ixroren.api.struct.RecentCall
import com.ixroren.service.db.addressbook.Contact

data class RecentCallsEntry(
        val call: RecentCall,
        val contact: Contact?)
