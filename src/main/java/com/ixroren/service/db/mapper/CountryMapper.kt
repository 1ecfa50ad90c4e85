/*
 * Declares lookups of Country data by phone string or CountryISO, plus the full country list and
 * the regions of one country.
 */
package com.ixroren.service.db.mapper

import com.ixroren.core.model.country.Country
import com.ixroren.core.model.country.Region
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.CountryId

interface CountryMapper {
    fun getCountry(phone: String) : Country?
    fun getCountryCode(phone: String) : String
    /**
     * The name, ISO and id lookups by phone all derive from getCountry, so implementers supply
     * only that; no match gives an empty name or null.
     */
    fun getCountryName(phone: String) : String = getCountry(phone)?.name ?: ""
    fun getCountryISO(phone: String) : CountryISO? = getCountry(phone)?.ISO
    fun getCountryId(phone: String) : CountryId? = getCountry(phone)?.id
    fun getCountryID(countryISO: CountryISO): CountryId?
    fun getCountryItemsList(): List<Country>
    fun getCountryRegions(countryISO: CountryISO): List<Region>

}
