/*
 * Shows the main tabs as fragments in the activity's tabcontent container. On a fresh start the
 * fragments come from MainTab.mappedFragments. After a state restore, each tab's fragment is
 * looked up in the fragment manager by its tag, so the system's re-created fragments are used.
 * Each display runs one transaction shaped by the display strategy, and once it commits, the
 * fragment's toolbar becomes the action bar and its label the title. A lifecycle observer shows
 * the active tab again on every resume.
 */
package com.ixroren.ui.main

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.os.Bundle

import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.infra.logger
import com.ixroren.utils.identity
import com.ixroren.utils.input.Keyboard

internal class MainTabsFragmentsAdapter(
        private val activity: AppCompatKekuActivity,
        private val instanceState: Bundle?,
        initialTab: MainTab? = null
) : MainTabsAdapter(activity, initialTab) {

    private val log by logger()

    private val fragmentsContainer = android.R.id.tabcontent
    private val fragments: Map<MainTab, MainTabFragment> = instanceState?.let { restoreTabFragments() } ?: MainTab.mappedFragments
    /**
     * The second argument tells the strategy whether the fragments came from restored state.
     */
    private val fragmentDisplayStrategy: FragmentDisplayStrategy = AddAllFragmentsOnStartStrategy(fragments, instanceState != null)

    init {
        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                log.info("Refreshing current tab on resume")
                displayTabContent(activeTab)
            }
        })
    }

    /**
     * Each lookup is cast to MainTabFragment, so a tab with no fragment under its tag throws here.
     */
    private fun restoreTabFragments(): Map<MainTab, MainTabFragment> = MainTab.values().associateBy(identity()) { tab ->
        activity.supportFragmentManager.findFragmentByTag(tab.tag) as MainTabFragment
    }

    override fun displayTabContent(tab: MainTab) {
        Keyboard.hide(activity)
        log.info("Displaying content of tab {}", tab)
        // A tab missing from the map throws IllegalStateException with this message.
        activity.attachDisplayedFragment(checkNotNull(fragments[tab]) { "Fragment not found for tab $tab" })
    }

    private fun AppCompatKekuActivity.attachDisplayedFragment(fragment: MainTabFragment) {
        supportFragmentManager.beginTransaction()
                .applyFragmentDisplayStrategy(fragmentDisplayStrategy, fragmentsContainer, fragment)
                .runOnCommit {
                    activity.setSupportActionBar(fragment.toolbar)
                    activity.setTitle(fragment.tab.label)
                }
                .commitAllowingStateLoss()
    }
}
