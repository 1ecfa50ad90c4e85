/*
 * Groups rate entries under one country, exposing that country's code, id, ISO and name plus how
 * many entries it holds.
 */
package com.ixroren.core.model.rates

import com.ixroren.api.struct.CountryRateEntry
import com.ixroren.core.model.country.Country
import com.ixroren.core.model.type.CountryCode
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.CountryId

class CountryRates(
  val country: Country
) {
  /**
   * Starts empty and is assigned later; destinationCount always reflects its current size.
   */
  var rates: List<CountryRateEntry> = listOf()
  val countryCode: CountryCode
    get() = country.code
  val countryID: CountryId
    get() = country.id
  val countryISO2: CountryISO
    get() = country.ISO
  val countryName: String
    get() = country.name
  val destinationCount: Int
    get() = rates.size
}
