/*
 * Declares storage of RecentCall records keyed by CallId: insert, update by id, fetch by one or
 * many ids, fetch all, or fetch those for a number string.
 */
package com.ixroren.service.db.mapper

import com.ixroren.api.struct.RecentCall
import com.ixroren.core.model.type.CallId

interface RecentCallMapper {
    fun insertRecentCall(recentCall: RecentCall)
    fun updateRecentCall(callId: CallId, recentCall: RecentCall)
    fun findRecentCalls(callIds: List<CallId>): List<RecentCall>
    fun findRecentCall(callId: CallId): RecentCall?
    fun getAllRecentCalls(): List<RecentCall>
    fun getRecentCallsForNumber(number: String): List<RecentCall>
}
