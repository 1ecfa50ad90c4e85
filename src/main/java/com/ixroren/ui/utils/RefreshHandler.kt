/*
 * Counts overlapping refreshes so that a progress indicator turns on with the first start and
 * turns off only when every started refresh has finished. The companion factories adapt a swipe
 * layout, a reactive boolean or a set of views to disable onto one counting handler. setRefreshing
 * maps true and false onto start and finish.
 */
package com.ixroren.ui.utils

import android.support.v4.widget.SwipeRefreshLayout
import android.view.View

import com.ixroren.utils.RxVar

import java.util.concurrent.atomic.AtomicInteger

interface RefreshHandler {

    companion object {
        /**
         * The layout is fetched again on each change, and a null result skips the update.
         */
        inline operator fun invoke(crossinline swipeRefreshLayout: () -> SwipeRefreshLayout?): RefreshHandler {
            return invoke() { it: Boolean -> swipeRefreshLayout()?.setRefreshing(it) }
        }

        inline operator fun invoke(rxBoolean: RxVar<Boolean>): RefreshHandler {
            return invoke() { it: Boolean -> rxBoolean.value = it }
        }

        fun disableView(view: View): RefreshHandler {
            return disableViews(listOf(view))
        }

        fun disableViews(views: List<View>): RefreshHandler {
            return invoke() { isRefreshing ->
                views.forEach { it.isEnabled = isRefreshing.not() }
            }
        }

        operator inline fun invoke(crossinline setProgressVisible: (Boolean) -> Unit): RefreshHandler {
            return object : RefreshHandler {

                /**
                 * Holds the number of open refreshes: start, start, finish leaves 1, so progress
                 * stays shown.
                 */
                private val refreshStack = AtomicInteger(0)

                /**
                 * Retries compare-and-set until no other thread has changed the value between the
                 * read and the write.
                 */
                inline fun AtomicInteger.updateAndGet(updateFunction: (Int) -> Int): Int {
                    var prev = 0
                    var next = 0
                    do {
                        prev = get()
                        next = updateFunction(prev)
                    } while (!compareAndSet(prev, next))
                    return next
                }

                override fun refreshStarted() {
                    if (refreshStack.getAndIncrement() == 0) {
                        setProgressVisible(true)
                    }
                }

                override fun refreshFinished() {
                    // Clamped at zero, so an unmatched finish keeps the count at 0 and hides
                    // progress again instead of going negative.
                    val refreshesCount = refreshStack.updateAndGet { Math.max(it - 1, 0) }
                    if (refreshesCount == 0) {
                        setProgressVisible(false)
                    }
                }
            }
        }
    }

    fun setRefreshing(refreshing: Boolean) {
        if (refreshing) {
            refreshStarted()
        } else {
            refreshFinished()
        }
    }

    fun refreshStarted()

    fun refreshFinished()
}
