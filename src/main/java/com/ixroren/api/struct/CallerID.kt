/*
 * Represents a caller ID entry whose fields Jackson maps from hyphenated JSON names. A companion
 * codec copies it into a Bundle under separate snake_case keys and reads it back. The country goes
 * in as its raw value and is restored with fromRawValue. The last-used time travels as its JSON
 * string form.
 */
package com.ixroren.api.struct

import android.os.Bundle

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.type.KekuDateTime
import com.ixroren.core.model.type.CountryISO
import com.ixroren.utils.BundleCodec

import kotlin.jvm.JvmField

data class CallerID(
    @JsonProperty("country") val countryISO: CountryISO,
    @JsonProperty("default-callerid") val isDefault: Boolean,
    @JsonProperty("full-callerid") val phoneNumber: String,
    @JsonProperty("last-used") val lastUsed: KekuDateTime?,
    @JsonProperty("verified") val isVerified: Boolean,
    @JsonProperty("description") val description: String?,
    @JsonProperty("virtual") val isVirtual: Boolean,
) {
  companion object {
    @JvmField
    val bundleCodec: BundleCodec<CallerID> =
        object : BundleCodec<CallerID> {
          override fun writeBundle(value: CallerID, bundle: Bundle) {
            bundle.putString("country_iso", value.countryISO.rawValue)
            bundle.putBoolean("is_default", value.isDefault)
            bundle.putString("phone_number", value.phoneNumber)
            // A null lastUsed is stored as a null string. readBundle then finds no string and
            // yields null again; otherwise fromJson parses the text that toJsonString wrote.
            bundle.putString("last_used", value.lastUsed?.toJsonString())
            bundle.putBoolean("is_verified", value.isVerified)
            bundle.putString("description", value.description)
            bundle.putBoolean("virtual", value.isVirtual)
          }

          override fun readBundle(bundle: Bundle): CallerID {
            // Country and phone number are required: if either key is missing, the !! throws
            // instead of building a CallerID.
            val countryISO = CountryISO.fromRawValue(bundle.getString("country_iso")!!)
            val isDefault = bundle.getBoolean("is_default")
            val phoneNumber = bundle.getString("phone_number")!!
            val lastUsed = bundle.getString("last_used")?.let { KekuDateTime.fromJson(it) }
            val isVerified = bundle.getBoolean("is_verified")
            // Description may be null both ways, since putString and getString carry the null
            // through unchanged.
            val description = bundle.getString("description")
            val virtual = bundle.getBoolean("virtual")

            return CallerID(
                countryISO, isDefault, phoneNumber, lastUsed, isVerified, description, virtual)
          }
        }
  }
}
