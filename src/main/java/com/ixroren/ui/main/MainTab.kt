package com.ixroren.ui.main

import android.support.annotation.StringRes
import com.ixroren.ui.account.MyAccountTabFragment
import com.ixroren.ui.contacts.ContactsListFragment
import com.ixroren.ui.dialer.DialerTabFragment
import com.ixroren.ui.messages.SMSDialogsListFragment
import com.ixroren.ui.recents.RecentCallsTabFragment
import org.Keku.R

/**
 * The tabs of the main screen, in display order; tag is what the settings store and the fragment
 * manager finds a tab's fragment by.
 */
enum class MainTab(val tag: String, @StringRes val label: Int, private val createFragment: () -> MainTabFragment) {
    /**
     * Declaration order is the tab order. A stored tag that no longer matches any entry makes
     * findByTag throw instead of falling back to a tab.
     */
    MyAccount("my_account", R.string.tab_my_account, ::MyAccountTabFragment),
    Recents("recents", R.string.tab_recents, ::RecentCallsTabFragment),
    Contacts("contacts", R.string.tab_contacts, ::ContactsListFragment),
    SMS("sms", R.string.tab_sms, ::SMSDialogsListFragment),
    Dialer("dialer", R.string.tab_dialer, ::DialerTabFragment);

    /**
     * Both lookups walk values() on every call, and mappedFragments builds five new fragments each
     * time it is read.
     */
    companion object {
        /**
         * Throws NoSuchElementException for an unknown tag.
         */
        fun findByTag(tag: String): MainTab = values().first { it.tag == tag }

        /**
         * A new fragment for every tab on each read.
         */
        internal val mappedFragments: Map<MainTab, MainTabFragment>
            get() = values().associate { it to it.createFragment() }
    }
}
