/*
 * Considers verified entries only. It joins, with the or helper, the verified entry marked default
 * and the verified entry with the largest lastUsed.
 */
package com.ixroren.ui.call

import com.ixroren.api.struct.CallerID
import com.ixroren.utils.or

internal object VerifiedCallerIdSelector : (List<CallerID>) -> CallerID? {

    override fun invoke(callerIds: List<CallerID>): CallerID? {
        val verifiedIds = callerIds.filter { it.isVerified }
        val defaultId = verifiedIds.find { it.isDefault }
        return defaultId or verifiedIds.sortedByDescending { it.lastUsed }.firstOrNull()
    }


}
