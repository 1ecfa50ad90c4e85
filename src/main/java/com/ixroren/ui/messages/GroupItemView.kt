/*
 * Section header row for the new-dialog contact list; it inflates its own layout and shows the
 * group's character as the title.
 */
package com.ixroren.ui.messages

import android.view.ViewGroup
import android.widget.TextView

import com.ixroren.ui.utils.inflateChild
import com.ixroren.ui.utils.view

import org.Keku.R

class GroupItemView(parent: ViewGroup) : NewDialogItemView(parent.inflateChild(R.layout.new_dialog_group_item)) {

    private val titleView: TextView by root.view<TextView>(R.id.group_title)

    fun bind(item: NewDialogContactsAdapter.Item.Group) {
        titleView.text = item.char.toString()
    }
}
