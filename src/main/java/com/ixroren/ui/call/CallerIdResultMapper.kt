/*
 * Turns the server's caller id list into a yes or no answer. When VerifiedCallerIdSelector picks
 * an entry, its number is saved as the caller id and true is returned. Otherwise the answer is
 * false.
 */
package com.ixroren.ui.call

import com.ixroren.KekuApplication
import com.ixroren.api.struct.CallerID
import com.ixroren.settings.SettingsCompat

internal object CallerIdResultMapper : (List<CallerID>) -> Boolean {

    override fun invoke(result: List<CallerID>): Boolean {
        val callerID = VerifiedCallerIdSelector(result)
        return if (callerID == null) {
            false
        } else {
            SettingsCompat.setCallerID(KekuApplication.context, callerID.phoneNumber)
            true
        }
    }

}
