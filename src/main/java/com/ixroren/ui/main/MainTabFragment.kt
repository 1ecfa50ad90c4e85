/*
 * Base class for the main screen's tab fragments: it ties each fragment to its MainTab, turns on
 * its options menu, and holds the layout's toolbar only while the view exists.
 */
package com.ixroren.ui.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View

import com.ixroren.android.KekuFragment
import com.ixroren.ui.utils.castViewOrThrow

import org.Keku.R

@SuppressLint("ValidFragment")
abstract class MainTabFragment(val tab: MainTab) : KekuFragment() {

    private var toolbarView: Toolbar? = null
    /**
     * Throws if read before onViewCreated or after onDestroyView, because the backing field is
     * null outside that span.
     */
    internal val toolbar: Toolbar get() = toolbarView!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbarView = castViewOrThrow(R.id.toolbar, view.findViewById(R.id.toolbar), Toolbar::class) as Toolbar
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // Cleared so the fragment does not hold on to the destroyed view's toolbar.
        toolbarView = null
        super.onDestroyView()
    }
}
