/*
 * Display strategy that swaps whatever fragment the container holds for the requested tab's
 * fragment in a single transaction.
 */
package com.ixroren.ui.main

import android.support.v4.app.FragmentTransaction

internal class ReplaceFragmentStrategy : FragmentDisplayStrategy {
    override fun apply(transaction: FragmentTransaction, container: Int, fragment: MainTabFragment): FragmentTransaction =
            transaction.replace(container, fragment)
}
