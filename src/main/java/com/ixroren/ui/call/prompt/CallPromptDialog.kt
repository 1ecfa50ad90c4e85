/*
 * Builds the view for a call-type prompt. It inflates a layout, hooks the menu RecyclerView to a
 * CallPromptMenuAdapter with a vertical list and dividers, and exposes the title TextView. Callers
 * fill the list through adapter.menu and listen for clicks on adapter.onItemClicked.
 */
package com.ixroren.ui.call.prompt

import android.content.Context
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixroren.ui.utils.castRequiredViewOrThrow

import org.Keku.R

class CallPromptDialog private constructor(context: Context, viewRoot: ViewGroup?) {

    constructor(context: Context) : this(context, null)
    /**
     * Passing the parent lets inflation use its layout params, but attachToRoot is false, so the
     * caller still has to add contentView to a parent itself.
     */
    constructor(parent: ViewGroup) : this(parent.context, parent)

    val adapter = CallPromptMenuAdapter()

    val contentView: View = LayoutInflater.from(context)
        .inflate(R.layout.call_type_dialog_fragment_view, viewRoot, false)
        .also {
            castRequiredViewOrThrow(R.id.menu, it.findViewById(R.id.menu), RecyclerView::class)
                .apply {
                    adapter = this@CallPromptDialog.adapter
                    layoutManager = LinearLayoutManager(context)
                    addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                }
        }

    val titleView: TextView = castRequiredViewOrThrow(R.id.dialog_title,
        contentView.findViewById(R.id.dialog_title), TextView::class)

}
