/*
 * Serves lookups from a fixed list that is reordered so the default ISO countries come first. Each
 * lookup scans that list linearly, so the first match wins.
 */
package com.ixroren.core.model.country

import com.ixroren.core.model.type.CountryCode
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.CountryId

class DefaultCountryRepository(countries: List<Country>) : CountryRepository {
  // Preferred countries go first, followed by the rest in their original order.
  private val countries = CountryRepository.defaultCountriesISO.map { iso ->
    countries.find { it.ISO == iso }!!
  }.let { preferred ->
    preferred.plus(countries.filter { !preferred.contains(it) })
  }

  override val allCountries: List<Country>
    get() = countries

  override val preferredCountries: List<Country>
    get() = CountryRepository.defaultCountriesISO.map { iso ->
      countries.find { it.ISO == iso }!!
    }.sortedBy { it.name }

  override fun findCountriesByPartialCode(code: CountryCode): List<Country> {
    // This is a prefix match on raw codes; for example, a partial code "4" matches both "44" and
    // "49".
    return countries.filter { it.code.rawValue.startsWith(code.rawValue) }
  }

  override fun findCountryById(id: CountryId): Country? {
    return countries.find { it.id == id }
  }

  override fun findCountryByCode(code: CountryCode): Country? {
    // Raw codes are compared case-insensitively.
    return countries.find { it.code.rawValue.equals(code.rawValue, true) }
  }

  override fun findCountryByISO(isoCode: CountryISO): Country? {
    return countries.find { isoCode == it.ISO }
  }
}
