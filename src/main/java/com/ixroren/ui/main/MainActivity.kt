package com.ixroren.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.Menu
import android.view.MenuItem
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.android.tracking.MainScreenTab
import com.ixroren.ui.Navigation
import com.ixroren.ui.utils.findView
import com.ixroren.utils.Try
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import org.Keku.R

/**
 * The main screen: the five tabs, opening on the tab asked for by the intent, else on the one
 * opened last; its menu opens the settings, rates, tips and account statement.
 */
class MainActivity : AppCompatKekuActivity() {

    private lateinit var tabsAdapter: MainTabsFragmentsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // Built before the tab bar because activeTab, taken from the saved state or the intent,
        // decides which tab starts selected.
        tabsAdapter = MainTabsFragmentsAdapter(this, savedInstanceState, readTab(intent))

        val tabBar = findView<TabLayout>(R.id.main_tabs)
        MainTab.values().forEach {
            // Tabs are added in MainTab.values() order, each tagged with its MainTab, which
            // onTabSelected reads back.
            tabBar.addTab(tabBar.newTab().setText(it.label).setTag(it), it == tabsAdapter.activeTab)
        }
        tabBar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabsAdapter.activeTab = tab.tag as MainTab
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // A tab chosen from elsewhere (a notification) is shown in the tab bar too
        tabsAdapter.displayedTab.valueUpdates.bindToLifecycle(rxLifecycle).subscribe {
            // Relies on that order: the tab's index equals the MainTab's ordinal.
            tabBar.getTabAt(it.ordinal)?.select()
        }

        if (savedInstanceState == null) {
            // Tracked once per launch; a recreation with saved state doesn't count again.
            trackEvent(events().openedTheApp(tabsAdapter.activeTab.trackingTab))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> navigation.showSettingsActivity()
            R.id.menu_rates -> navigation.showRatesListActivity()
            R.id.menu_tips -> navigation.showKekuTipsActivity()
            R.id.menu_transactions -> navigation.showTransactionsListActivity()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without a valid tab leaves the current tab as it is.
        readTab(intent)?.let { tabsAdapter.activeTab = it }
    }

    companion object {
        private const val EXTRA_TAB = "tab"

        /**
         * Opens the main screen on the given tab; a main screen already open switches to it.
         */
        fun openWithTab(context: Context, tab: MainTab): Intent = Navigation(context).intents.openMainActivity()
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_TAB, tab.tag)

        private fun readTab(intent: Intent?): MainTab? =
                intent?.getStringExtra(EXTRA_TAB)?.let { Try { MainTab.findByTag(it) }.orNull() }

        private val MainTab.trackingTab: MainScreenTab
            get() = when (this) {
                MainTab.MyAccount -> MainScreenTab.MyAccount
                MainTab.Recents -> MainScreenTab.Calls
                MainTab.Contacts -> MainScreenTab.Contacts
                MainTab.SMS -> MainScreenTab.Messages
                MainTab.Dialer -> MainScreenTab.Keypad
            }
    }
}
