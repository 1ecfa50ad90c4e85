/*
 * Fills one menu row from an item. It finds the icon, title and description views once, copies the
 * item into them, and makes a tap on the row emit that item on the adapter's subject.
 */
package com.ixroren.ui.call.prompt

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import io.reactivex.subjects.Subject

import com.ixroren.ui.utils.castRequiredViewOrThrow

import org.Keku.R

class CallPromptMenuViewHolder(val root: View)
    : RecyclerView.ViewHolder(root) {

    /**
     * Each lookup runs once per holder, on the first bind, rather than on every rebind.
     */
    private val iconView: ImageView by lazy {
        castRequiredViewOrThrow(R.id.icon_view, root.findViewById(R.id.icon_view), ImageView::class)
    }

    private val titleView: TextView by lazy {
        castRequiredViewOrThrow(R.id.header_view, root.findViewById(R.id.header_view), TextView::class)
    }

    private val textView: TextView by lazy {
        castRequiredViewOrThrow(R.id.description_view, root.findViewById(R.id.description_view),
            TextView::class)
    }

    fun bind(menuItem: CallPromptMenuItem, itemClickSubject: Subject<CallPromptMenuItem>) {
        iconView.setImageDrawable(menuItem.icon)
        titleView.text = menuItem.title
        textView.text = menuItem.comment

        setEnabled(menuItem.isEnabled)
        // A new listener is set on each bind, so a recycled row emits only its current item.
        // Because root is disabled when isEnabled is false, a disabled row does not fire the
        // click.
        root.setOnClickListener { itemClickSubject.onNext(menuItem) }
    }

    fun setEnabled(enabled: Boolean) {
        titleView.setTextColor(ContextCompat.getColor(root.context,
            if (enabled) R.color.material_pink else R.color.black_semitransparent))

        root.isEnabled = enabled
    }
}
