/*
 * Models a contact profile of names, company, emails and phone numbers for Jackson JSON mapping.
 * Its codec saves the whole profile to a Bundle as one JSON string under "profile" rather than
 * field by field.
 */
package com.ixroren.api.struct

import android.os.Bundle
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.infra.json.Json
import com.ixroren.utils.BundleCodec
import kotlin.jvm.JvmStatic

/**
 * ALWAYS keeps null names and company in the serialized JSON instead of dropping them.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
data class Profile @JsonCreator constructor(
    @field:JsonProperty("first_name") @param:JsonProperty("first_name") val firstName: String?,
    @field:JsonProperty("last_name") @param:JsonProperty("last_name") val lastName: String?,
    @field:JsonProperty("company") @param:JsonProperty("company") val company: String?,
    @field:JsonProperty("emails") @param:JsonProperty("emails") val emails: List<Email>,
    @field:JsonProperty("phones") @param:JsonProperty("phones") val phones: List<PhoneNumber>) {
    data class Email @JsonCreator constructor(
        @field:JsonProperty("email_type") @param:JsonProperty("email_type") val type: String,
        @field:JsonProperty("email_address") @param:JsonProperty("email_address") val address: String)

    /**
     * JvmOverloads gives Java callers constructors that omit countryCode, which defaults to 1, and
     * countryId, which defaults to 0.
     */
    data class PhoneNumber @JvmOverloads constructor(
        @field:JsonProperty("phone_type") val type: String,
        @field:JsonProperty("phone_number") val number: String,
        @field:JsonProperty("country_code") val countryCode: Int = 1,
        @field:JsonProperty("country_id") val countryId: Int = 0) {
        companion object {
            /**
             * Jackson creates PhoneNumber through this static factory, which forwards all four
             * values to the constructor as given.
             */
            @JsonCreator
            @JvmStatic
            operator fun invoke(
                @JsonProperty("phone_type") type: String,
                @JsonProperty("phone_number") number: String,
                @JsonProperty("country_code") countryCode: Int,
                @JsonProperty("country_id") countryId: Int): PhoneNumber {
                return PhoneNumber(type, number, countryCode, countryId)
            }
        }
    }

    companion object {
        val bundleCodec: BundleCodec<Profile> = object : BundleCodec<Profile> {
            override fun writeBundle(value: Profile, bundle: Bundle) {
                bundle.apply {
                    putString("profile", Json.serialize(value))
                }
            }

            override fun readBundle(bundle: Bundle): Profile {
                // The !! throws if no profile string was stored, so the bundle must have been
                // written by writeBundle.
                val json = bundle.getString("profile")!!
                return Json.deserialize(json, Profile::class)
            }
        }
    }
}
