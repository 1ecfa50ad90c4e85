/*
 * Carries one region record built by Jackson through the annotated constructor, which maps the
 * snake_case JSON keys such as area_abbreviation, areacode and sd_count onto typed properties,
 * with the country read as a CountryISO.
 */
package com.ixroren.core.model.country

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.core.model.type.CountryISO

class RegionV2
@JsonCreator constructor(
        @param: JsonProperty("area_abbreviation") val areaAbbreviation: String,
        @param: JsonProperty("region") val region: String,
        @param: JsonProperty("areacode") val areaCode: String,
        @param: JsonProperty("smartdial_country_iso2") val countryISO: CountryISO,
        @param: JsonProperty("sd_count") val sdCount: Int)
