package com.ixroren.ui.main

import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.Toolbar
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.settings.Settings
import com.ixroren.ui.appIntents
import com.ixroren.ui.settings.KekuTipsActivity
import com.ixroren.ui.settings.SettingsActivity
import com.ixroren.ui.settings.TransactionActivity
import org.IxroRen.RatesListActivity
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen of a signed-in account, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTestBase() {
    /**
     * Builds a new Settings on each access, so every read goes through the store.
     */
    private val settings get() = Settings(KekuApplication.context)

    @Before
    fun signIn() {
        // Each test signs in with its own number: +12015550121, then +12015550122, and so on.
        signedIn(server, "+1201555012${nextPhone++}")
    }

    private fun MainActivity.shownTab(): MainTab {
        // Applies pending fragment transactions before tab visibility is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val tabBar = findViewById<TabLayout>(R.id.main_tabs)
        // Each tab's tag holds its MainTab; !! fails the test if no tab is selected.
        val selected = tabBar.getTabAt(tabBar.selectedTabPosition)!!.tag as MainTab
        // the selected tab's fragment is the one shown, the others are hidden
        MainTab.values().forEach {
            assertEquals(it == selected, supportFragmentManager.findFragmentByTag(it.tag)!!.isVisible)
        }
        return selected
    }

    @Test
    fun opensWithTheRememberedTab() {
        // Set before the activity is built, so onCreate reads it.
        settings.lastOpenedTab = MainTab.SMS
        val activity = Robolectric.buildActivity(MainActivity::class.java, appIntents.openMainActivity()).setup().get()
        assertEquals(MainTab.SMS, activity.shownTab())
    }

    @Test
    fun openWithTab_switchesTheOpenScreenAndIsRemembered() {
        settings.lastOpenedTab = MainTab.Dialer
        val controller = Robolectric.buildActivity(MainActivity::class.java, appIntents.openMainActivity()).setup()
        assertEquals(MainTab.Dialer, controller.get().shownTab())

        // Delivers the intent to the running instance, so the tab must switch in place and be
        // saved as lastOpenedTab.
        controller.newIntent(MainActivity.openWithTab(KekuApplication.context, MainTab.Recents))
        assertEquals(MainTab.Recents, controller.get().shownTab())
        assertEquals(MainTab.Recents, settings.lastOpenedTab)
    }

    @Test
    fun menuOpensSettingsRatesTipsAndTheAccountStatement() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, appIntents.openMainActivity()).setup().get()
        // the menu shows in the toolbar of the tab on screen
        val menu = activity.supportFragmentManager.findFragmentByTag(activity.shownTab().tag)!!.view!!
                .findViewById<Toolbar>(R.id.toolbar).menu
        mapOf(R.id.menu_settings to SettingsActivity::class.java, R.id.menu_rates to RatesListActivity::class.java,
                R.id.menu_tips to KekuTipsActivity::class.java, R.id.menu_transactions to TransactionActivity::class.java
        ).forEach { (item, screen) ->
            assertTrue(menu.performIdentifierAction(item, 0))
            // Reading the next started activity consumes it, so each loop pass sees only its own
            // item's intent.
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            // Starting each screen from the exact intent the menu produced checks that the screen
            // opens with it.
            Robolectric.buildActivity(screen, next).setup()
        }
    }

    companion object {
        /**
         * Lives in the companion because JUnit makes a new instance per test, so a member field
         * would start at 1 every time.
         */
        private var nextPhone = 1
    }
}
