package com.ixroren.ui.utils

import android.view.View

/**
 * Imitates ViewFlipper, used to switch between showing different views in the same parent
 */
interface ViewFlipper {
    /**
     * Makes the specified view visible and hide other views,
     * defined for this ViewFlipper
     */
    fun setCurrentView(view: View)

    /**
     * Hides the non-current views with View.GONE, so they take no layout space.
     */
    companion object {
        fun forViews(vararg views: View): ViewFlipper {
            return forViews(View.GONE, *views)
        }

        fun forViews(invisibleState: Int, vararg views: View): ViewFlipper {
            return forViews(invisibleState, views.toList())
        }

        // Views not in the list are never touched, and a view passed to setCurrentView that is not
        // in the list leaves every listed view hidden.
        fun forViews(invisibleState: Int = View.GONE,
                     views: List<View>): ViewFlipper =
                object : ViewFlipper {
                    override fun setCurrentView(view: View) {
                        views.forEach {
                            it.visibility = if (it == view) View.VISIBLE
                            else invisibleState
                        }
                    }
                }
    }
}
