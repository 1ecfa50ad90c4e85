/*
 * Keeps the recent-calls list shown in the UI, filling it from a local database cache and from
 * paged API requests. refresh and loadMore both go through updateRecentCalls, which fetches a
 * page, saves each call to the database on the disk thread, matches contacts, and merges the page
 * into recentCallsList newest first. recoverFromDisk loads the cached calls once, so the list can
 * appear before the network answers. A nested handler tracks the paging cursor so each older page
 * is requested only once, and it rolls the cursor back when a request fails.
 */
package com.ixroren.ui.recents

import com.ixroren.utils.Futures.displayRefreshProgress
import com.ixroren.KekuApplication
import com.ixroren.api.http.request.v2.calls.RemoveCallRecordings
import com.ixroren.api.http.request.v2.user.GetRecentCallsList
import com.ixroren.api.struct.RecentCall
import com.ixroren.api.type.CallType
import com.ixroren.api.type.RecordingState
import com.ixroren.core.Keku
import com.ixroren.core.Threads
import com.ixroren.core.model.type.CallId
import com.ixroren.infra.logger
import com.ixroren.service.db.ContSyncDbHandler
import com.ixroren.ui.utils.RefreshHandler
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.ListenableFuture
import java.util.concurrent.Callable

class RecentCallsViewModelImpl(private val keku: Keku) : RecentCallsViewModel {
    private val log by logger()

    override val recentCallsList = RxVar<List<RecentCallsEntry>>(emptyList())
    override val refreshing = RxVar(false)
    override val loadingMore = RxVar(false)
    /**
     * Refresh and load-more use separate handlers, so each reports progress through its own flag.
     */
    private val refreshHandler = RefreshHandler(refreshing)
    private val loadMoreHandler = RefreshHandler(loadingMore)
    private val recentCallsLoadHandler = RecentCallsLoadHandler()
    /**
     * Set before the read starts, so the cache is read at most once per instance, even if that
     * read fails.
     */
    private var recoveredFromDisk = false

    override fun refresh(): ListenableFuture<Unit> {
        return updateRecentCalls()
    }

    override fun loadMore(): ListenableFuture<Unit> {
        return updateRecentCalls(loadMore = true)
    }

    override fun removeCallRecording(recentCall: RecentCall): ListenableFuture<Unit> {
        // The local change runs inside map, so it happens only after the server accepts the
        // removal.
        return keku.apiClient
            .execute(RemoveCallRecordings(listOf(recentCall.entryID)))
            .map { removeCallRecordingFromModel(recentCall) }
    }

    private fun removeCallRecordingFromModel(recentCall: RecentCall) {
        val updatedRecentCall = recentCall.copy(recordingState = RecordingState.Unavailable)

        // The database write is not awaited, and the in-memory list is updated right away.
        Threads.diskIO.submit {
            ContSyncDbHandler.get(KekuApplication.context)
                .updateRecentCall(recentCall.entryID, updatedRecentCall)
        }

        // Replaces only the matching entry, keeping its contact and its place in the list. If no
        // entry matches, the list content stays the same.
        recentCallsList.value.map { entry ->
            if (entry.call.entryID == recentCall.entryID) {
                RecentCallsEntry(updatedRecentCall, entry.contact)
            } else {
                entry
            }
        }.let { displayData(it) }
    }

    override fun recoverFromDisk() {
        if (!recoveredFromDisk) {
            recoveredFromDisk = true

                // The disk read reports progress through the refresh handler, so it shows as a
                // refresh.
                Threads.diskIO
                    .submit(Callable {
                        ContSyncDbHandler.get(KekuApplication.context).getAllRecentCalls()
                    })
                    .map(::createRecentCallEntries).displayRefreshProgress(refreshHandler)
                .addBoundGuiCallback(this) { _, entries -> displayData(entries) }
        }
    }

    private fun updateRecentCalls(loadMore: Boolean = false): ListenableFuture<Unit> {
        val refreshHandler = if (loadMore) loadMoreHandler else refreshHandler
        // After addDisplayData sorts the list, its last entry is the oldest call, so its id is the
        // paging cursor. A null cursor asks for the first page.
        val lastCallId = if (loadMore) recentCallsList.value.lastOrNull()?.call?.entryID else null

        if (!recentCallsLoadHandler.canLoadMore(lastCallId)) {
            // A refused page still passes through displayRefreshProgress so the flag is updated,
            // and the list is left untouched.
            return ListenableFuture.completed(emptyList<RecentCallsEntry>()).displayRefreshProgress(refreshHandler)
                .map {}
        } else {
            return keku.apiClient
                .execute(GetRecentCallsList(lastCallId))
                .map(Threads.diskIO) { recentCallList ->
                    // Store the received calls, updating the ones already on disk
                    val contSyncDbHandler = ContSyncDbHandler.get(KekuApplication.context)
                    recentCallList.forEach {
                        if (contSyncDbHandler.findRecentCall(it.entryID) != null) {
                            contSyncDbHandler.updateRecentCall(it.entryID, it)
                        } else {
                            contSyncDbHandler.insertRecentCall(it)
                        }
                    }
                    recentCallList
                }
                .map(::createRecentCallEntries)
                .displayRefreshProgress(refreshHandler)
                .apply {
                    // On failure the cursor is released so the same page can be requested again.
                    // For a refresh, lastCallId is null and release does nothing.
                    addBoundGuiCallback(this, onFailure = { _, error -> log.error("Failed to load recent calls list: ", error); recentCallsLoadHandler.release(lastCallId) }, onSuccess = { _, entries ->
                        addDisplayData(entries)
                    })
                }
                .map {}
        }
    }

    private fun displayData(data: List<RecentCallsEntry>) {
        recentCallsList.value = data
    }

    private fun addDisplayData(data: List<RecentCallsEntry>) {
        // Example: the list holds ids 1, 2, 3 and a page brings 3 and 4. The new 3 replaces the
        // old one, 1 and 2 are kept, and everything is sorted by date, newest first.
        val newIds = data.map { it.call.entryID }.toSet()
        recentCallsList.value = (data +
                recentCallsList.value.filter { oldEntry -> oldEntry.call.entryID !in newIds })
            .sortedByDescending { it.call.date }
    }

    private fun createRecentCallEntries(recentCalls: List<RecentCall>): List<RecentCallsEntry> {
        val contactsManager = keku.contactsManager
        return recentCalls
            .map {
                // Outgoing calls are matched by their destination number. Every other direction is
                // matched by the caller's number.
                if (it.direction == CallType.outgoing) {
                    RecentCallsEntry(
                        call = it,
                        contact = contactsManager.findByPhoneNumber(it.destNumber)
                    )
                } else {
                    RecentCallsEntry(
                        call = it,
                        contact = contactsManager.findByPhoneNumber(it.fromNumber)
                    )
                }
            }
    }

    // Lets paging continue only towards older call ids, so a page is not requested twice
    private class RecentCallsLoadHandler {
        /**
         * lastCallId is the last accepted cursor. previousCallId allows a single step of rollback.
         */
        private var lastCallId: CallId? = null
        private var previousCallId: CallId? = null

        fun canLoadMore(loadMoreParam: CallId?): Boolean {
            return if (loadMoreParam == null) {
                true
            } else {
                // Example: after 50 is accepted, 40 is accepted and previousCallId becomes 50. A
                // second 40 is refused, and so is 45.
                if (lastCallId == null || loadMoreParam < lastCallId!!) {
                    previousCallId = lastCallId
                    lastCallId = loadMoreParam
                    true
                } else {
                    false
                }
            }
        }

        // Gives back a cursor whose request did not complete, so the same page can be asked for again
        fun release(loadMoreParam: CallId?) {
            // If a newer cursor was accepted after this one, release changes nothing.
            if (loadMoreParam != null && lastCallId == loadMoreParam) {
                lastCallId = previousCallId
            }
        }
    }
}
