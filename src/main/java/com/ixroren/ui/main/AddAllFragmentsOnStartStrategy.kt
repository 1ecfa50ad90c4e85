package com.ixroren.ui.main

import android.support.v4.app.FragmentTransaction

/**
 * Adds every tab's fragment once, tagged with its tab's tag, then shows the chosen one and hides
 * the others, so each tab keeps its state while another is shown.
 */
internal class AddAllFragmentsOnStartStrategy(
        private val fragments: Map<MainTab, MainTabFragment>,
        private var fragmentsAdded: Boolean
) : FragmentDisplayStrategy {

    override fun apply(transaction: FragmentTransaction, container: Int, fragment: MainTabFragment): FragmentTransaction {
        // Starts true when the fragments are already in the container, so each is added only once.
        if (!fragmentsAdded) {
            fragments.forEach { (tab, tabFragment) -> transaction.add(container, tabFragment, tab.tag) }
            fragmentsAdded = true
        }
        // Compared by identity: the passed fragment must be one of the map's instances, or every
        // tab is hidden.
        fragments.values.forEach { if (it === fragment) transaction.show(it) else transaction.hide(it) }
        return transaction
    }
}
