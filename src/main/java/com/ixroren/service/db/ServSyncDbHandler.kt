/*
 * Implements ServSyncDb on one SQLite database that holds contacts, destination prefixes, access
 * numbers, countries, rates and cookies. Construction opens the database through a private helper
 * and builds three table mappers over that handle. Each interface method then hands off to the
 * country, rates or cookie mapper. On first creation the helper creates the tables and imports
 * ServSyncDb.sql. On any version upgrade it drops every table and rebuilds them the same way, so
 * stored rows are replaced by the file's contents.
 */
package com.ixroren.service.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.ixroren.core.model.country.Country
import com.ixroren.core.model.country.Region
import com.ixroren.core.model.rates.CountryRates
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.CountryId
import com.ixroren.infra.createLogger
import com.ixroren.service.db.mapper.CookieMapper
import com.ixroren.service.db.mapper.CountryMapper
import com.ixroren.service.db.mapper.CountryRatesMapper
import com.ixroren.service.db.table.AccessNumbersTable
import com.ixroren.service.db.table.ContactsTable
import com.ixroren.service.db.table.CookieTable
import com.ixroren.service.db.table.CountriesTable
import com.ixroren.service.db.table.CountryRatesTable
import com.ixroren.service.db.table.DestinationPrefixTable
import com.ixroren.utils.db.Database
import com.ixroren.utils.db.KekuDbOpenHelper
import com.ixroren.utils.db.Table

import okhttp3.Cookie

internal class ServSyncDbHandler private constructor(
    private val context: Context,
    private val db: SQLiteDatabase
) : ServSyncDb, CountryMapper, CountryRatesMapper, CookieMapper {

    /**
     * Opens the readable database as the object is built, so creating or upgrading the schema
     * happens here rather than on first query.
     */
    constructor(context: Context) : this(context, OpenHelper(context))

    private constructor(context: Context, openHelper: SQLiteOpenHelper) :
            this(context, openHelper.readableDatabase)

    companion object {
        private val log = createLogger(ServSyncDbHandler::class.java)

        // Name and version here drive the open helper and remove(). Raising the version from 4
        // sends existing installs through execUpdatesForVersion.
        val definition = Database(
            "ServSyncDb",
            4,
            listOf<Table>(
                ContactsTable,
                DestinationPrefixTable,
                AccessNumbersTable,
                CountriesTable,
                CountryRatesTable,
                CookieTable
            )
        )

        // Returns the instance held by ServSyncDb.getInstance instead of building a new handler on
        // each call.
        @JvmStatic
        fun get(context: Context): ServSyncDb = ServSyncDb.getInstance(context)
    }

    /**
     * Property initializers run after the primary constructor, so db is already open here and all
     * three mappers share that one handle.
     */
    private val countryMapper = CountriesTable.getMapper(db)
    private val countryRatesMapper = CountryRatesTable.getMapper(db)
    private val cookieMapper = CookieTable.getMapper(db)

    private class OpenHelper(private val context: Context) :
        KekuDbOpenHelper(context, definition) {
        override fun onCreate(db: SQLiteDatabase) {
            super.onCreate(db)
            prepopulateData(db)
        }

        // The only branch is else, so every target version is handled alike: tables are dropped,
        // then onCreate recreates them and imports the SQL dump again.
        override fun execUpdatesForVersion(db: SQLiteDatabase, newVersion: Int) {
            log.debug("Upgrade to version {}", newVersion)
            when (newVersion) {
                else -> {
                    // Drop all tables and recreate them on upgrade.
                    dropAllTables(db)
                    onCreate(db)
                }
            }
        }

        private fun prepopulateData(db: SQLiteDatabase) {
            db.importSqlDump(context, "ServSyncDb.sql")
        }
    }

    /**
     * Deletes the database file named in definition.
     */
    override fun remove() {
        context.deleteDatabase(definition.name)
    }

    override fun addCookie(cookie: Cookie) = cookieMapper.addCookie(cookie)

    /**
     * Clears only the cookie table; countries and rates stay as they are.
     */
    override fun clear() = cookieMapper.clear()

    override fun getAllCookies(): List<Cookie> = cookieMapper.getAllCookies()

    override fun getAllCountryRates(): List<CountryRates> =
        countryRatesMapper.getAllCountryRates()

    override fun getCountry(phone: String): Country? =
        countryMapper.getCountry(phone)

    override fun getCountryCode(phone: String): String =
        countryMapper.getCountryCode(phone)

    override fun getCountryID(ISO2: CountryISO): CountryId? =
        countryMapper.getCountryID(ISO2)

    override fun getCountryISO(phone: String): CountryISO? =
        countryMapper.getCountryISO(phone)

    override fun getCountryId(phone: String): CountryId? =
        countryMapper.getCountryId(phone)

    override fun getCountryItemsList(): List<Country> =
        countryMapper.getCountryItemsList()

    override fun getCountryName(phone: String): String =
        countryMapper.getCountryName(phone)

    override fun getCountryRegions(countryISO: CountryISO): List<Region> =
        countryMapper.getCountryRegions(countryISO)

    override fun putRates(countryRates: CountryRates) =
        countryRatesMapper.putRates(countryRates)

    override fun removeCookie(cookie: Cookie) = cookieMapper.removeCookie(cookie)
}
