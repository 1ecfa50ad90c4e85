/*
 * Keeps per-country rate entries in a SQLite table and converts them to and from CountryRates
 * models through a mapper bound to a caller-supplied database. Reading joins each rate row with
 * its country row, then groups the rows into one CountryRates per country. Writing replaces a
 * country's whole rate set: its old rows are deleted, then each entry that has a price is
 * inserted. Prices are kept as text, written from the double value and parsed back with
 * Cents.fromString.
 */
package com.ixroren.service.db.table

import android.database.sqlite.SQLiteDatabase

import com.ixroren.api.struct.CountryRateEntry
import com.ixroren.api.type.Cents
import com.ixroren.core.model.country.Country
import com.ixroren.core.model.rates.CountryRates
import com.ixroren.core.model.type.CountryCode
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.CountryId
import com.ixroren.service.db.mapper.CountryRatesMapper
import com.ixroren.utils.db.Column
import com.ixroren.utils.db.SqlType
import com.ixroren.utils.db.Table
import com.ixroren.utils.db.getColumn
import com.ixroren.utils.db.put
import com.ixroren.utils.db.toContentValues

object CountryRatesTable : Table {
    override val name = "country_rates"

    object Columns {
        val id = Column<Long>("id", SqlType.LONG, Column.Constraint.PrimaryKey)
        val country_id = Column<Int>("country_id", SqlType.INTEGER)
        val destination = Column<String>("destination", SqlType.TEXT)
        val rate = Column<String>("rate", SqlType.TEXT)
    }

    override val ddl = Table.constructDdl(name, Columns.id, Columns.country_id, Columns.destination, Columns.rate)

    fun getMapper(db: SQLiteDatabase) = object : CountryRatesMapper {
        override fun getAllCountryRates(): List<CountryRates> {
            return db.rawQuery(
                buildString {
                    // Both tables have an id column, so every selected column carries its table
                    // alias. The reads below look the values up by the same withPrefix names, so a
                    // column added here needs a matching read.
                    val allColumns = with(CountriesTable.Columns) {
                        listOf(
                            id.withPrefix("c"),
                            code.withPrefix("c"),
                            iso2.withPrefix("c"),
                            name.withPrefix("c")
                        )
                    } + with(Columns) {
                        listOf(
                            id.withPrefix("r"),
                            destination.withPrefix("r"),
                            rate.withPrefix("r")
                        )
                    }
                    append("SELECT ${allColumns.joinToString(", ")}")
                    append(" FROM ${name} r ")
                    // With an inner join, a rate row whose country_id has no matching country row
                    // is left out of the result.
                    append(" INNER JOIN ${CountriesTable.name} c ON r.${Columns.country_id}=c.${CountriesTable.Columns.id}")
                    append(" ")
                    // Sorting keeps each country's rows next to each other. The grouping itself
                    // goes through the map lookup, so it does not depend on this order.
                    append(" ORDER BY r.${Columns.country_id}")
                },
                null
            ).use { cc ->
                // Rows are grouped per country, keeping the order in which countries first appear
                val result = mutableMapOf<CountryId, CountryRates>()
                while (cc.moveToNext()) {
                    val countryId = CountryId.raw(cc.getColumn(CountriesTable.Columns.id.withPrefix("c")))
                    // The first row of a country builds its Country from the joined columns, and
                    // later rows reuse that object. For example, rows (1, A), (1, B), (2, C) give
                    // two CountryRates, the first holding two entries.
                    val rates = result[countryId] ?: CountryRates(
                        Country(
                            countryId,
                            cc.getColumn(CountriesTable.Columns.name.withPrefix("c")),
                            CountryISO.fromRawValue(cc.getColumn(CountriesTable.Columns.iso2.withPrefix("c"))),
                            CountryCode.raw(cc.getColumn(CountriesTable.Columns.code.withPrefix("c")))
                        )
                    )
                    rates.rates += CountryRateEntry(
                        id = cc.getColumn(Columns.id.withPrefix("r")),
                        destinationName = cc.getColumn(Columns.destination.withPrefix("r")),
                        price = Cents.fromString(cc.getColumn(Columns.rate.withPrefix("r")))
                    )
                    // Storing the value matters only for a country's first row. For later rows the
                    // same object is written back.
                    result[countryId] = rates
                }
                result.values.toList()
            }
        }

        override fun putRates(countryRates: CountryRates) {
            val countryID = countryRates.countryID
            // Deleting first removes entries that are no longer in the new list, so the stored set
            // matches countryRates.rates.
            db.delete(
                name,
                "${Columns.country_id} = ?",
                arrayOf(countryID.rawString)
            )
            countryRates.rates.forEach { rate ->
                rate.price ?: return@forEach
                // Because id is the primary key, an entry whose id is already stored replaces that
                // row, even if the row belonged to another country.
                db.insertWithOnConflict(
                    name,
                    null,
                    rate.toContentValues(countryRates.countryID),
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }

        private fun CountryRateEntry.toContentValues(countryId: CountryId) = toContentValues {
            put(Columns.id, this@toContentValues.id)
            put(Columns.country_id, countryId.raw)
            put(Columns.destination, this@toContentValues.destinationName)
            put(Columns.rate, this@toContentValues.price!!.toDouble().toString())
        }
    }
}
