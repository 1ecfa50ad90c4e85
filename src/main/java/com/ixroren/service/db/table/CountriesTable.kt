/*
 * Reads a SQLite country table and answers lookups by phone number, ISO code and region. The
 * column objects define the schema for both the DDL and the cursor reads, and two private codecs
 * turn rows into Country and Region values. getMapper binds the queries to one database. Phone
 * lookups normalize the number, then join against DestinationPrefixTable and keep the longest
 * stored prefix that begins it. getCountry calls getCountryCode for numbers not in international
 * format, so both go through the same prefix match.
 */
package com.ixroren.service.db.table

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ixroren.core.model.country.Country
import com.ixroren.core.model.country.Region
import com.ixroren.core.model.type.CountryCode
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.CountryId
import com.ixroren.service.db.mapper.CountryMapper
import com.ixroren.utils.CursorCodec
import com.ixroren.utils.PhoneNumberUtils
import com.ixroren.utils.db.Column
import com.ixroren.utils.db.SqlType
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.getColumn
import com.ixroren.utils.db.readObject
import com.ixroren.utils.db.toList

object CountriesTable : Table {
    object Columns {
        val id = Column<Int>("CountryID", SqlType.INTEGER, Column.Constraint.PrimaryKey)
        val name = Column<String>("CountryName", SqlType.TEXT)
        val iso2 = Column<String>("ISO2", SqlType.TEXT)
        val code = Column<String>("CountryCode", SqlType.TEXT)
    }

    /**
     * Used as the table name in the DDL and in every query below.
     */
    override val name: String = "CountryList"
    override val ddl: String = Table.constructDdl(name,
        Columns.id,
        Columns.name,
        Columns.iso2,
        Columns.code
    )

    /**
     * Used by getCountryItemsList and getCountry. getCountry aliases its joined columns back to
     * these column names before reading.
     */
    private val countryCodec = object : CursorCodec<Country> {
        override fun read(cursor: Cursor) = Country(
            CountryId.raw(cursor.getColumn(Columns.id)),
            cursor.getColumn(Columns.name),
            CountryISO.fromRawValue(cursor.getColumn(Columns.iso2)),
            CountryCode.raw(cursor.getColumn(Columns.code)),
        )
    }

    /**
     * Reads AccessNumbersTable columns, so it only fits cursors that select location and state, as
     * getCountryRegions does.
     */
    private val regionCodec = object : CursorCodec<Region> {
        override fun read(cursor: Cursor) = Region(
            cursor.getColumn(AccessNumbersTable.Columns.location),
            cursor.getColumn(AccessNumbersTable.Columns.state),
        )
    }

    fun getMapper(db: SQLiteDatabase) = object : CountryMapper {
        override fun getCountryCode(phone: String): String {
            val rawPhone = PhoneNumberUtils.stripInternetionalPrefix(PhoneNumberUtils.preparePhoneNumber(phone))
            // A number that is empty after normalizing returns "" without querying, the same
            // result as a number with no matching prefix.
            if (rawPhone.isEmpty()) return ""
            // SUBSTR compares the number's leading characters with each stored prefix. Sorting by
            // prefix length descending with LIMIT 1 keeps the most specific match. For
            // "442071234567" with stored prefixes "4" and "44", both match and "44" wins.
            val query = """
                SELECT C.${Columns.code} as ${Columns.code}
                    FROM $name C INNER JOIN ${DestinationPrefixTable.name} DP ON C.${Columns.id} = DP.${DestinationPrefixTable.Columns.countryId}
                    WHERE SUBSTR(?, 1, LENGTH(DP.${DestinationPrefixTable.Columns.prefix})) = DP.${DestinationPrefixTable.Columns.prefix}
                    ORDER BY LENGTH(DP.${DestinationPrefixTable.Columns.prefix}) DESC LIMIT 1
            """.trimIndent()

            return db.rawQuery(query, arrayOf(rawPhone)).use { cur ->
                if (cur.moveToFirst()) {
                    cur.getColumn(Columns.code)
                } else {
                    ""
                }
            }
        }

        // Returns null when no row has this ISO2 value; if several rows match, the cursor's first
        // row is used.
        override fun getCountryID(ISO2: CountryISO): CountryId? {
            val query = """
                SELECT ${Columns.id}
                    FROM $name
                    WHERE ${Columns.iso2} = ?
            """.trimIndent()

            return db.rawQuery(query, arrayOf(ISO2.rawValue)).use { cur ->
                if (cur.moveToFirst()) {
                    CountryId.raw(cur.getColumn(Columns.id))
                } else {
                    null
                }
            }
        }

        // Every country is returned, ordered by id ascending; an empty table gives an empty list.
        override fun getCountryItemsList(): List<Country> {
            return db.query(
                name,
                Table.columns(Columns.id, Columns.name, Columns.iso2, Columns.code),
                null,
                null,
                null,
                null,
                "${Columns.id} asc"
            ).use { it.toList(countryCodec) }
        }

        // Rows are ordered by state, then location. A country with no access numbers gives an
        // empty list.
        override fun getCountryRegions(countryISO: CountryISO): List<Region> {
            val query = """
                SELECT ${AccessNumbersTable.Columns.location}, ${AccessNumbersTable.Columns.state}
                    FROM ${AccessNumbersTable.name}
                    WHERE ${AccessNumbersTable.Columns.countryIso} = ?
                    ORDER BY ${AccessNumbersTable.Columns.state}, ${AccessNumbersTable.Columns.location}
            """.trimIndent()

            return db.rawQuery(query, arrayOf(countryISO.rawValue)).use { c ->
                c.toList(regionCodec)
            }
        }

        override fun getCountry(phone: String): Country? {
            val isInternationalFormat = PhoneNumberUtils.isInternationalFormat(phone)
            // This length check runs on the raw input before any stripping, so inputs of three
            // characters or fewer return null.
            if (phone.length <= 3) return null
            // The dial prefix ("011", "+", "00") is stripped as in getCountryCode, or no stored
            // prefix could match an international number.
            val rawPhone = PhoneNumberUtils.stripInternetionalPrefix(PhoneNumberUtils.preparePhoneNumber(phone))
            if (rawPhone.isEmpty()) return null
            // Numbers not in international format get a country code prepended before the prefix lookup
            val fullPhone = if (!isInternationalFormat) "${getCountryCode(rawPhone)}${rawPhone}" else rawPhone
            // This is the same longest-prefix match as getCountryCode, but it selects all four
            // country columns for countryCodec.
            val query = """
                SELECT C.${Columns.id} as ${Columns.id}, C.${Columns.name} as ${Columns.name}, C.${Columns.iso2} as ${Columns.iso2}, C.${Columns.code} as ${Columns.code}
                    FROM $name C INNER JOIN ${DestinationPrefixTable.name} DP ON C.${Columns.id} = DP.${DestinationPrefixTable.Columns.countryId}
                    WHERE SUBSTR(?, 1, LENGTH(DP.${DestinationPrefixTable.Columns.prefix})) = DP.${DestinationPrefixTable.Columns.prefix}
                    ORDER BY LENGTH(DP.${DestinationPrefixTable.Columns.prefix}) DESC LIMIT 1
            """.trimIndent()

            // For a local "2025550123", if getCountryCode returns "1", the query runs on
            // "12025550123". If getCountryCode returns "", the number is matched unchanged.
            return db.rawQuery(query, arrayOf(fullPhone)).use { c ->
                if (c.moveToFirst()) {
                    // Only the first row is read, which is the longest matching prefix because of
                    // the ORDER BY and LIMIT 1.
                    c.readObject(countryCodec)
                } else {
                    null
                }
            }
        }
    }
}
