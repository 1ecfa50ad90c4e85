/*
 * Asks the smartdial controller which numbers are available for a region and country, and reads
 * back a list of results that each pair a local number with a smartdial number.
 */
package com.ixroren.api.http.request.v2.smartdial

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectListResultCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.PhoneNumber

/**
 * The Kotlin property state goes over the wire as region, so renaming the property leaves the JSON
 * unchanged.
 */
class GetAvailableSmartdialList(
    @field:JsonProperty("region")
    val state: String,
    @field:JsonProperty("smartdial_country_iso2")
    val countryISO: CountryISO
): ObjectListResultCommand<GetAvailableSmartdialList.Result>(Result::class) {
    /**
     * Of these smartdial commands, only this one sets a credentials policy, marking credentials as
     * required.
     */
    override val properties = Command.Properties(
        Controller.smartdial,
        "get-available-list",
        credentialsPolicy = Command.CredentialsPolicy.Required
    )
    class Result @JsonCreator constructor(
        @JsonProperty("did")
        val localNumber: String,
        @JsonProperty("smartdial")
        val smartdial: PhoneNumber
    )
}
