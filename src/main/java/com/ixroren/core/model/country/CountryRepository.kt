/*
 * Declares country lookups. The string overloads validate input with CountryCode.rawOrNull and
 * delegate to the typed overloads, returning an empty list or null for an invalid code.
 */
package com.ixroren.core.model.country

import com.ixroren.core.model.type.CountryCode
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.CountryId

/**
 * Facade that hides details of retrieving countries data.
 */
interface CountryRepository {
  val allCountries: List<Country>
  val preferredCountries: List<Country>

  fun findCountriesByPartialCode(code: String) : List<Country> {
    return CountryCode.rawOrNull(code)?.let { findCountriesByPartialCode(it) } ?: emptyList()
  }

  fun findCountriesByPartialCode(code: CountryCode): List<Country>

  fun findCountryById(id: CountryId): Country?

  fun findCountryByCode(code: String): Country? {
    return CountryCode.rawOrNull(code)?.let { findCountryByCode(it) }
  }

  fun findCountryByCode(code: CountryCode): Country?

  fun findCountryByISO(isoCode: CountryISO): Country?

  companion object {
    // The fixed order of preferred countries; implementations resolve these ISO values against
    // their own data.
    val defaultCountriesISO: List<CountryISO> = listOf("US", "UK", "CA")
        .map { CountryISO.fromRawValue(it) }
  }
}
