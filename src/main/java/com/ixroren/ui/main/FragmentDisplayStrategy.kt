package com.ixroren.ui.main

import android.support.v4.app.FragmentTransaction

/**
 * How the fragment of the chosen tab is put on screen in the container.
 */
internal interface FragmentDisplayStrategy {
    /**
     * Returns the transaction for chaining; committing it is left to the caller.
     */
    fun apply(transaction: FragmentTransaction, container: Int, fragment: MainTabFragment): FragmentTransaction
}

internal fun FragmentTransaction.applyFragmentDisplayStrategy(
        strategy: FragmentDisplayStrategy,
        container: Int,
        fragment: MainTabFragment
): FragmentTransaction = strategy.apply(this, container, fragment)
