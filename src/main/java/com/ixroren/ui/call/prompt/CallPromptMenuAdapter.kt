/*
 * Shows a list of menu items in a RecyclerView and turns row taps into a stream. Each bound row
 * pushes its item into one shared subject, which callers subscribe to through onItemClicked.
 */
package com.ixroren.ui.call.prompt

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.Keku.R

class CallPromptMenuAdapter
    : RecyclerView.Adapter<CallPromptMenuViewHolder>() {

    var menu = emptyList<CallPromptMenuItem>()
        set(value) {
            field = value
            // Redraws every row, because a new list has no per-item change information to report.
            notifyDataSetChanged()
        }

    private val itemClickSubject = PublishSubject.create<CallPromptMenuItem>()
    // Typed as Observable so that callers can subscribe but cannot emit.
    val onItemClicked: Observable<CallPromptMenuItem> = itemClickSubject

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.bottom_sheet_menu_entry, parent, false)
            .run { CallPromptMenuViewHolder(this) }

    override fun getItemCount() = menu.size

    override fun onBindViewHolder(holder: CallPromptMenuViewHolder, position: Int) {
        holder.bind(menu[position], itemClickSubject)
    }

}
