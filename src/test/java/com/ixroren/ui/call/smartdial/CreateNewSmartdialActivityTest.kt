package com.ixroren.ui.call.smartdial

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.PhoneNumber
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The screen for a new smartdial, opened the way CallSelectionHandler opens it when the user's
 * country is unknown: the country is picked first, then the regions come from the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CreateNewSmartdialActivityTest : ServerTestBase() {

    @Test
    fun showsTheRegionsOfThePickedCountry() {
        val credentials = signedIn(server, "+14155550124")

        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        CreateNewSmartdialActivity.Contract.startActivity(caller, PhoneNumber.parse("+442071838750").get())
        val activity = Robolectric.buildActivity(CreateNewSmartdialActivity::class.java, shadowOf(caller).nextStartedActivity)
                .setup().get()

        activity.onCountrySelected(KekuApplication.keku.countryRepository.findCountryByISO(CountryISO.US)!!)
        shadowOf(Looper.getMainLooper()).idle()
        val regionList = activity.findViewById<RecyclerView>(R.id.region_view_list)
        val adapter = regionList.adapter as RegionAdapter
        waitUntil { shadowOf(Looper.getMainLooper()).idle(); adapter.itemCount > 0 }

        assertEquals(listOf("New York", "New Jersey", "California"), adapter.data.map { it.name })
    }
}
