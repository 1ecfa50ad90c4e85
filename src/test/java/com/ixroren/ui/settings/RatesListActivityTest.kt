package com.ixroren.ui.settings

import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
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
        // The adapter is set only after the country file has been read.
        waitUntil { list.expandableListAdapter != null }
        val countries = list.expandableListAdapter
        // Equals the number of countries in raw/country_list; editing that file changes it.
        assertEquals(12, countries.groupCount)
        val uk = (0 until countries.groupCount).single { countries.getGroup(it) == "United Kingdom" }

        list.expandGroup(uk)
        // the file lists two UK destinations; the server answers one, at 1.50 cents a minute
        waitUntil { countries.getChildrenCount(uk) == 1 }
        // A child row is the destination name and its rate in cents.
        assertEquals(listOf("United Kingdom", "1.50"), countries.getChild(uk, 0))

        // a searched country expands to the rates the server gives, laid out while they arrive
        activity.findViewById<EditText>(R.id.country_search).setText("ger")
        // "ger" leaves only Germany, so group 0 now refers to it.
        assertEquals(listOf("Germany"), (0 until countries.groupCount).map { countries.getGroup(it) })
        list.expandGroup(0)
        waitUntil {
            // Laying the list out inside the wait binds the child rows while the rates arrive.
            list.measure(480, 800); list.layout(0, 0, 480, 800)
            countries.getChildrenCount(0) == 1
        }
        val row = countries.getChildView(0, 0, true, null, list)
        // The rate is shown with a trailing cent sign.
        assertEquals("1.90\u00A2", row.findViewById<TextView>(R.id.TextView02).text.toString())
    }
}
