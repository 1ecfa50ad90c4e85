/*
 * Feeds the plan list. Setting plans replaces the list and redraws every row. An empty list still
 * reports one row, which shows the placeholder text.
 */
package com.ixroren.ui.account

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.ixroren.api.struct.AccountBalance

import kotlin.collections.emptyList

class PlansAdapter: RecyclerView.Adapter<PlanItemViewHolder>() {

    var plans: List<AccountBalance.Plan> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val isEmpty: Boolean get() = plans.isEmpty()

    /**
     * Returning 1 for an empty list keeps the placeholder row. Its position 0 never indexes the
     * list.
     */
    override fun getItemCount(): Int = if (isEmpty) 1 else plans.size

    override fun onBindViewHolder(holder: PlanItemViewHolder, position: Int) {
        if (isEmpty) holder.renderEmpty() else holder.bind(plans[position])
    }

    /**
     * All rows use one view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanItemViewHolder = PlanItemViewHolder(parent)
}
