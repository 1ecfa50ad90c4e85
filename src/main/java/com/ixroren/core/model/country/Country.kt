/*
 * Defines a country model that Jackson builds from JSON through the annotated constructor and that
 * a bundle codec round-trips through an Android Bundle. The codec writes each field as a string
 * under four fixed keys, and the parcel wrapper reuses the same codec.
 */
package com.ixroren.core.model.country

import android.os.Bundle
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.core.model.type.CountryCode
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.CountryId
import com.ixroren.utils.BundleCodec

/**
 * Immutable data model for keku-available country.
 */
data class Country @JsonCreator constructor(
  @JsonProperty("countryid") val id: CountryId,
  @JsonProperty("country") val name: String,
  @JsonProperty("iso2") val ISO: CountryISO,
  @JsonProperty("countrycode") val code: CountryCode
){
  companion object {
    val bundleCodec: BundleCodec<Country> = object : BundleCodec<Country> {
      override fun readBundle(bundle: Bundle): Country {
        // readBundle expects all four keys that writeBundle stores; if any one is missing, the !!
        // throws a NullPointerException.
        val id = bundle.getString(COUNTRY_ID)!!
        val name = bundle.getString(COUNTRY_NAME)!!
        val iso = CountryISO.fromRawValue(bundle.getString(COUNTRY_ISO)!!)
        val code = bundle.getString(COUNTRY_CODE)!!

        return Country(
          CountryId.raw(id),
          name,
          iso,
          CountryCode.raw(code)
        )
      }

      override fun writeBundle(value: Country, bundle: Bundle) {
        // Only the raw strings of the wrapper types are stored, and readBundle rebuilds the
        // wrappers from them.
        bundle.putString(COUNTRY_ID, value.id.rawString)
        bundle.putString(COUNTRY_NAME, value.name)
        bundle.putString(COUNTRY_ISO, value.ISO.rawValue)
        bundle.putString(COUNTRY_CODE, value.code.rawValue)
      }
    }

    private const val COUNTRY_ID = "id"
    private const val COUNTRY_NAME = "name"
    private const val COUNTRY_ISO = "iso"
    private const val COUNTRY_CODE = "code"
  }
}
