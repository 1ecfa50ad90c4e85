package com.ixroren.ui.recents

import com.ixroren.api.struct.RecentCall
import com.ixroren.utils.RxVal
import com.ixroren.utils.concurrent.ListenableFuture

/**
 * Recent calls state exposed as observable values; the futures complete when each operation ends.
 */
interface RecentCallsViewModel {
    /**
     * Perform first recover from disk.
     */
    fun recoverFromDisk()

    /**
     * Force refresh a list of recent calls.
     */
    fun refresh(): ListenableFuture<Unit>

    /**
     * Load more recent calls.
     */
    fun loadMore(): ListenableFuture<Unit>

    /**
     * The future fails, or yields a null result, when deletion did not succeed.
     */
    fun removeCallRecording(recentCall: RecentCall): ListenableFuture<Unit>

    val recentCallsList: RxVal<List<RecentCallsEntry>>
    val refreshing: RxVal<Boolean>
    /**
     * True while a next page is being fetched.
     */
    val loadingMore: RxVal<Boolean>
}
