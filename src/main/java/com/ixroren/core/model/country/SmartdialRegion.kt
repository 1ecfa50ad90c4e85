/*
 * Models a region that Jackson builds from the same JSON keys as RegionV2, except that the region
 * key fills name. It can also be stored in and restored from an Android Bundle. The companion
 * codec writes each property under its JSON key name, with the country stored as its raw string,
 * and reads the same keys back into a new instance.
 */
package com.ixroren.core.model.country

import android.os.Bundle

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.core.model.type.CountryISO
import com.ixroren.utils.BundleCodec

class SmartdialRegion
@JsonCreator constructor(
        @param: JsonProperty("area_abbreviation") val areaAbbreviation: String,
        @param: JsonProperty("region") val name: String,
        @param: JsonProperty("areacode") val areaCode: String,
        @param: JsonProperty("smartdial_country_iso2") val countryISO: CountryISO,
        @param: JsonProperty("sd_count") val sdCount: Int) {

    companion object {
        val bundleCodec: BundleCodec<SmartdialRegion> = object : BundleCodec<SmartdialRegion> {
            override fun writeBundle(value: SmartdialRegion, bundle: Bundle) {
                bundle.putString("area_abbreviation", value.areaAbbreviation)
                bundle.putString("region", value.name)
                bundle.putString("areacode", value.areaCode)
                // Stored as rawValue so that readBundle can rebuild it with
                // CountryISO.fromRawValue.
                bundle.putString("smartdial_country_iso2", value.countryISO.rawValue)
                bundle.putInt("sd_count", value.sdCount)
            }

            // Expects every key that writeBundle stores. A missing string key fails at its
            // not-null assertion, while a missing sd_count reads as 0 through Bundle.getInt's
            // default.
            override fun readBundle(bundle: Bundle): SmartdialRegion = run {
                SmartdialRegion(
                        areaAbbreviation = bundle.getString("area_abbreviation")!!,
                        name = bundle.getString("region")!!,
                        areaCode = bundle.getString("areacode")!!,
                        countryISO = CountryISO.fromRawValue(bundle.getString("smartdial_country_iso2")!!),
                        sdCount = bundle.getInt("sd_count"))
            }
        }
    }
}
