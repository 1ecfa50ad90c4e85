/*
 * Starts loading more items when scrolling brings the list near its end. On each scroll event it
 * asks the layout manager for the last visible position. If no load is pending and that position
 * is within five items of the item count, it calls loadMore and keeps the returned future until it
 * finishes, so only one load runs at a time.
 */
package com.ixroren.ui.utils.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.LayoutManager
import android.support.v7.widget.StaggeredGridLayoutManager

import com.ixroren.utils.Futures.addBoundGuiListener
import com.ixroren.utils.concurrent.ListenableFuture

class InfiniteScrollListener(private val layoutManager: LayoutManager,
                             private val loadMore: () -> ListenableFuture<*>) : RecyclerView.OnScrollListener() {
    private var loadingProgress: ListenableFuture<*>? = null

    private val visibleItemsLeftThreshold = 5

    private fun setLoadingProgress(value: ListenableFuture<*>?) {
        // A future that is already done is not stored, so the next scroll event may start another
        // load at once.
        if (value == null || !value.isDone) {
            this.loadingProgress = value
            if (value != null && !value.isDone) {
                // When the future completes, the bound GUI callback clears the pending load and
                // allows new loads.
                value.addBoundGuiListener(this, { setLoadingProgress(null) })
            }
        }
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val visibleItemLimit = layoutManager.itemCount

        val lastVisibleItem = getLastVisibleItemPosition(layoutManager)

        // With 20 items, a last visible position of 15 gives 20, which is not above 20, so nothing
        // loads; position 16 gives 21 and starts a load.
        if (loadingProgress == null && lastVisibleItem + visibleItemsLeftThreshold > visibleItemLimit) {
            setLoadingProgress(loadMore())
        }
    }

    private fun getLastVisibleItemPosition(layoutManager: LayoutManager): Int {
        when (layoutManager) {
            is GridLayoutManager -> return layoutManager.findLastVisibleItemPosition()
            is LinearLayoutManager -> return layoutManager.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> return getLastVisibleItem(layoutManager.findLastVisibleItemPositions(null))
            else -> throw UnsupportedOperationException("LayoutManager ${layoutManager.javaClass.name} is not supported yet")
        }
    }

    private fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        // Takes the furthest position across spans, and 0 for an empty array.
        return lastVisibleItemPositions.max() ?: 0
    }
}
