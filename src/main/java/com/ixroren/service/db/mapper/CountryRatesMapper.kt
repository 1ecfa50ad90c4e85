/*
 * Declares storage of CountryRates entries: put one, read all back as a list.
 */
package com.ixroren.service.db.mapper

import com.ixroren.core.model.rates.CountryRates

interface CountryRatesMapper {
    fun putRates(countryRates: CountryRates)
    fun getAllCountryRates(): List<CountryRates>

}
