/*
 * Keeps track of the selected main tab, starting from the given tab, the last opened tab in
 * settings, or MyAccount, joined with the or helper. Setting a different tab saves it, has the
 * subclass show it, then publishes it through displayedTab; setting the same tab does nothing.
 */
package com.ixroren.ui.main

import android.content.Context

import com.ixroren.infra.logger
import com.ixroren.settings.Settings
import com.ixroren.utils.or
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar

internal abstract class MainTabsAdapter(context: Context, initialTab: MainTab? = null) {

    private val log by logger()

    private val settings = Settings(context)

    var activeTab: MainTab = initialTab or settings.lastOpenedTab or MainTab.MyAccount
        set(value) {
            if (field != value) {
                log.info("Switching tab from {} to {}", field, value)
                settings.lastOpenedTab = value
                field = value
                displayTabContent(value)
                displayedTabImpl.value = value
            }
        }

    /**
     * Declared after activeTab, so its initializer reads the start tab that has already been
     * chosen.
     */
    private val displayedTabImpl: RxVar<MainTab> = RxVar(activeTab)

    val displayedTab: RxVal<MainTab> = displayedTabImpl

    protected abstract fun displayTabContent(tab: MainTab)
}
