package com.ixroren.service.db

import android.app.Application
import com.ixroren.api.struct.CountryRateEntry
import com.ixroren.api.type.Cents
import com.ixroren.core.model.country.Region
import com.ixroren.core.model.rates.CountryRates
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.CountryId
import okhttp3.Cookie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The server sync database (ServSyncDb) seeded from assets/ServSyncDb.sql: country lookups by
 * number and ISO, the country list, regions, plus the rates cache and the cookie store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServSyncDbHandlerTest {

    /**
     * One database instance from ServSyncDb.getInstance, seeded from the asset dump; these tests
     * only read its countries and regions.
     */
    private lateinit var db: ServSyncDb

    @Before
    fun setUp() {
        db = ServSyncDb.getInstance(RuntimeEnvironment.getApplication())
    }

    @Test
    fun countryListComesFromTheDumpInIdOrder() {
        val countries = db.getCountryItemsList()

        // Comparing the ids with a sorted copy checks the order without listing them; an empty
        // list would also pass.
        assertEquals(countries.map { it.id.raw }.sorted(), countries.map { it.id.raw })
        val us = countries.single { it.ISO == CountryISO.US }
        assertEquals(CountryId.US, us.id)
        assertEquals("United States", us.name)
        // The dial code is stored without its plus sign.
        assertEquals("1", us.code.rawValue)
        // GB is stored as UK, the code the app uses for it
        assertEquals(CountryId.raw(222), db.getCountryID(CountryISO.fromRawValue("GB")))
        assertNull(db.getCountryID(CountryISO.fromRawValue("ZZ")))
    }

    @Test
    fun countryOfANumberIsFoundByItsLongestPrefix() {
        assertEquals(CountryId.US, db.getCountryId("+12125551234"))
        // 1416 (Toronto) is longer than 1 (US)
        assertEquals("CA", db.getCountryISO("+14165551234")?.rawValue)
        assertEquals("United Kingdom", db.getCountryName("+442079460000"))
        // The leading 011 is dropped before the prefix lookup, so this resolves like +49
        // 1711234567.
        assertEquals(CountryId.raw(81), db.getCountryId("011491711234567"))
        assertEquals("49", db.getCountryCode("011491711234567"))
        // A number with no matching prefix gives null from getCountry, but getCountryName gives an
        // empty string instead.
        assertNull(db.getCountry("123"))
        assertEquals("", db.getCountryName("+999123456"))
    }

    @Test
    fun regionsOfACountryAreSortedByStateThenLocation() {
        assertEquals(
            listOf(Region("Los Angeles", "CA"), Region("San Francisco", "CA"), Region("Chicago", "IL"), Region("New York", "NY")),
            db.getCountryRegions(CountryISO.US)
        )
        // A country with no regions in the dump gives an empty list, not null.
        assertTrue(db.getCountryRegions(CountryISO.fromRawValue("FR")).isEmpty())
    }

    @Test
    fun ratesOfACountryAreReplacedAndPricelessOnesSkipped() {
        val germany = db.getCountryItemsList().single { it.id == CountryId.raw(81) }
        db.putRates(CountryRates(germany).apply {
            rates = listOf(CountryRateEntry(1, "Mobile", Cents.fromDouble(3.5)), CountryRateEntry(2, "Landline", Cents.fromDouble(1.0)))
        })
        // The second put replaces entries 1 and 2 entirely, and entry 4 has no price so it is not
        // stored, leaving only 3.
        db.putRates(CountryRates(germany).apply {
            rates = listOf(CountryRateEntry(3, "Mobile", Cents.fromDouble(4.0)), CountryRateEntry(4, "Premium", null))
        })

        // single() also checks that the second put did not add a second country row.
        val stored = db.getAllCountryRates().single()
        assertEquals("Germany", stored.countryName)
        assertEquals(listOf(3L), stored.rates.map { it.id })
        // The delta of 0.0 needs Cents.fromDouble(4.0) to read back exactly as 4.0.
        assertEquals(4.0, stored.rates.single().price!!.toDouble(), 0.0)
    }

    @Test
    fun cookieIsRemovedByNameDomainPathAndFlags() {
        val session = Cookie.Builder().name("sid").value("a").domain("example.com").path("/").secure().build()
        val other = Cookie.Builder().name("lang").value("en").hostOnlyDomain("example.com").path("/").build()
        db.addCookie(session)
        db.addCookie(other)

        // The value differs from the stored cookie, so the match rests on name, domain, path and
        // the secure flag alone.
        db.removeCookie(Cookie.Builder().name("sid").value("changed").domain("example.com").path("/").secure().build())

        val left = db.getAllCookies().single()
        assertEquals("lang", left.name())
        // The host-only flag set by hostOnlyDomain is kept through the store.
        assertTrue(left.hostOnly())
        db.clear()
        assertTrue(db.getAllCookies().isEmpty())
    }
}
