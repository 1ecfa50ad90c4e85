/*
 * Adds spacing around list items. Every item gets bottom and right offsets, and only the item at
 * layout position 0 also gets top and left offsets, so gaps between neighbours are not doubled.
 * Dimensions are converted to pixels for each item using the view's context.
 */
package com.ixroren.ui.utils

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

import com.ixroren.utils.Dimension

class RecyclerViewItemMargin(
        private val verticalMargin: Dimension,
        private val horizontalMargin: Dimension? = null
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildLayoutPosition(view)
        val vMargin = verticalMargin.toPx(view.context)
        // Without a horizontal margin, items get no left or right offset.
        val hMargin = horizontalMargin?.toPx(view.context) ?: 0
        setVerticalMargin(outRect, vMargin, position)
        setHorizontalMargin(outRect, hMargin, position)
    }

    /**
     * With a margin of 8 px, adjacent items are 8 px apart and the first item also has 8 px above
     * it.
     */
    private fun setVerticalMargin(outRect: Rect, margin: Int, position: Int) {
        outRect.bottom = margin
        if (position == 0)
            outRect.top = margin
    }

    private fun setHorizontalMargin(outRect: Rect, margin: Int, position: Int) {
        outRect.right = margin
        if (position == 0)
            outRect.left = margin
    }
}
