/*
 * Shows the recent calls list and connects it to RecentCallsViewModel. onCreateView binds the view
 * model's refreshing, loadingMore and recentCallsList values to the pull-to-refresh spinner, the
 * load-more wrapper adapter and RecentCallsAdapter. It then sends scroll paging, pull-to-refresh
 * and long-press deletion back to the view model. An observer on the inner adapter switches
 * between the list and an empty placeholder. Disk recovery is requested when the view is created,
 * and a refresh runs on every resume.
 */
package com.ixroren.ui.recents

import com.ixroren.utils.guiThreadExecutor
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixroren.api.struct.RecentCall
import com.ixroren.ui.Dialogs
import com.ixroren.ui.UiContext
import com.ixroren.ui.main.MainTab
import com.ixroren.ui.main.MainTabFragment
import com.ixroren.ui.utils.applyGoogleColorsTheme
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.isVisible
import com.ixroren.ui.utils.adapter.InfiniteScrollListener
import com.ixroren.ui.utils.adapter.LoadMoreRecyclerViewAdapter
import com.ixroren.utils.weakRef
import com.ixroren.utils.concurrent.ListenableFuture

import org.Keku.R

class RecentCallsTabFragment : MainTabFragment(MainTab.Recents) {
    /**
     * Taken from UiContext's factory when the fragment is constructed, before any view exists.
     */
    private val viewModel: RecentCallsViewModel = UiContext.viewModelFactory.recentCallsViewModel
    /**
     * Lazy, so navigation is read when onCreateView first touches the adapter rather than at
     * construction.
     */
    private val adapter: RecentCallsAdapter by lazy { RecentCallsAdapter(navigation) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.recents_screen, container, false)
        val emptyListView = castRequiredViewOrThrow(R.id.recent_calls_empty_placeholder,
            root.findViewById(R.id.recent_calls_empty_placeholder), TextView::class)
        val recentCallsListView = castRequiredViewOrThrow(R.id.recycle_view_list,
            root.findViewById(R.id.recycle_view_list), RecyclerView::class)
        val swipeRefreshLayout = castRequiredViewOrThrow(R.id.refresh_layout,
            root.findViewById(R.id.refresh_layout), SwipeRefreshLayout::class)

        // The RecyclerView is given this wrapper, while data and the empty-state observer go to
        // the inner adapter.
        val loadMoreRecyclerViewAdapter = LoadMoreRecyclerViewAdapter(adapter)
        viewModel.refreshing.uiBind { swipeRefreshLayout.isRefreshing = it }
        viewModel.loadingMore.uiBind { loadMoreRecyclerViewAdapter.isLoadingMore = it }
        viewModel.recentCallsList.uiBind { adapter.data = it }

        val layoutManager = LinearLayoutManager(activity)
        // Requests the next page once the list is scrolled near its end
        val infiniteScrollListener = InfiniteScrollListener(layoutManager) {
            viewModel.loadMore()
        }
        // A long press on a row opens the delete confirmation for that call.
        adapter.itemLongClicked.uiSubscribe { call -> showRemoveCallRecordingDialog(call) }

        // Only onChanged is overridden, so visibility updates only on a whole-data-set change. For
        // example, itemCount 0 shows the placeholder and hides the list, and 3 does the reverse;
        // range-specific notifications leave both views as they were.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                val isEmpty = adapter.itemCount == 0
                emptyListView.isVisible = isEmpty
                recentCallsListView.isVisible = !isEmpty
            }
        })

        recentCallsListView.adapter = loadMoreRecyclerViewAdapter
        recentCallsListView.layoutManager = layoutManager
        recentCallsListView.addOnScrollListener(infiniteScrollListener)

        swipeRefreshLayout.applyGoogleColorsTheme()
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.refresh()
        }
        // Called last, after every binding and listener above is in place.
        viewModel.recoverFromDisk()

        return root
    }

    private fun showRemoveCallRecordingDialog(recentCall: RecentCall) {
        // The !! throws if the fragment is no longer attached to an activity when a long press
        // arrives.
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.delete_call_recording_dialog_title)
            .setMessage(R.string.delete_call_recording_dialog_description)
            .setCancelable(true)
            .setPositiveButton(R.string.delete_call_recording_dialog_delete) { dialog, _ ->
                val future = viewModel.removeCallRecording(recentCall)
                // A weak reference keeps the pending callback from holding the fragment alive; if
                // the fragment or its activity is gone, no error dialog is shown.
                val fragmentRef = weakRef(this)
                future.addCallback(object : ListenableFuture.Callback<Unit> {
                    override fun onSuccess(result: Unit?) {
                        // Nothing to do on success; a missing result counts as a failure
                        if (result == null) {
                            fragmentRef.get()?.activity?.let {
                                Dialogs.showErrorDialog(it, R.string.failed_to_delete_call_recording)
                            }
                        }
                    }

                    // A failure shows the same error dialog as a null success result.
                    override fun onFailure(error: Throwable) {
                        fragmentRef.get()?.activity?.let {
                            Dialogs.showErrorDialog(it, R.string.failed_to_delete_call_recording)
                        }
                    }
                }, guiThreadExecutor)
                // The dialog closes at once, without waiting for the deletion to finish.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()

        // Refreshes on each resume as well as on pull-to-refresh; the returned future is ignored
        // here.
        viewModel.refresh()
    }
}
