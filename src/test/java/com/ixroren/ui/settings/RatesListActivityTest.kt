package com.ixroren.ui.settings

import android.widget.ExpandableListView
import com.ixroren.api.ServerTestBase
import com.ixroren.api.waitUntil
import com.ixroren.ui.appIntents
import org.IxroRen.RatesListActivity
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rates screen as Intents opens it: the countries of raw/country_list, then a country's rates from the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RatesListActivityTest : ServerTestBase() {

    @Test
    fun listsTheCountries_andThePickedCountrysRatesFromTheServer() {
        val activity = Robolectric.buildActivity(RatesListActivity::class.java, appIntents.openRatesListActivity()).setup().get()
        val list = activity.findViewById<ExpandableListView>(R.id.lvcountry)
        waitUntil { list.expandableListAdapter != null }
        val countries = list.expandableListAdapter
        assertEquals(12, countries.groupCount)
        val uk = (0 until countries.groupCount).single { countries.getGroup(it) == "United Kingdom" }

        list.expandGroup(uk)
        // the file lists two UK destinations; the server answers one, at 1.50 cents a minute
        waitUntil { countries.getChildrenCount(uk) == 1 }
        assertEquals(listOf("United Kingdom", "1.50"), countries.getChild(uk, 0))
    }
}
