/*
 * Wraps a source adapter and adds one loading-indicator row after its items. Positions below the
 * source count, and their view types and holders, go to the source. The extra row gets view type
 * Int.MAX_VALUE and shows its progress bar only while isLoadingMore is true.
 */
package com.ixroren.ui.utils.adapter

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixroren.ui.utils.isEmpty
import com.ixroren.ui.utils.setVisible
import com.ixroren.ui.utils.view

import org.Keku.R

class LoadMoreRecyclerViewAdapter<VH : RecyclerView.ViewHolder>(val sourceAdapter: RecyclerView.Adapter<VH>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var isLoadingMore: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                // Posting defers the full refresh until the current call has returned.
                handler.post { notifyDataSetChanged() }
            }
        }

    /**
     * Handler() binds to the looper of the thread that builds this adapter.
     */
    val handler = Handler()

    init {
        sourceAdapter.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver(){
                // Only full-change notifications from the source are passed on, as a full refresh.
                override fun onChanged() {
                    notifyDataSetChanged()
                }
            }
        )
    }


    override fun getItemViewType(position: Int): Int {
        return when {
            // With 10 source items, positions 0 to 9 use source types and position 10 is the
            // indicator.
            position < sourceAdapter.itemCount -> sourceAdapter.getItemViewType(position)
            else -> Int.MAX_VALUE
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Source view types must not use Int.MAX_VALUE, or their rows would be built as
            // indicators.
            Int.MAX_VALUE -> LoadingIndicatorViewHolder(parent)
            else -> sourceAdapter.onCreateViewHolder(parent, viewType)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class, not the position, decides whether the source binds it.
        when (holder) {
            is LoadingIndicatorViewHolder -> holder.setVisible(this.isLoadingMore)
            else -> (sourceAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, position)
        }
    }


    override fun getItemCount(): Int {
        return when {
            // An empty source gives zero rows, so the indicator never appears alone.
            sourceAdapter.isEmpty() -> 0
            else -> sourceAdapter.itemCount + 1
        }
    }

    class LoadingIndicatorViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        constructor(parent: ViewGroup) : this(LayoutInflater.from(parent.context).inflate(R.layout.load_more_inidicator, parent, false))

        /**
         * The progress bar is looked up by id within this row's inflated root.
         */
        private val progressBar by root.view<View>(R.id.progress_bar)

        fun setVisible(visible: Boolean) = progressBar.setVisible(visible)
    }
}
