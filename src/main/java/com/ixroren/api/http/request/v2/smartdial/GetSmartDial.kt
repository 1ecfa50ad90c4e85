/*
 * Asks the generate action for a smartdial number for a destination phone in a country, and reads
 * back a Result with that number and its label from the reply's data object.
 */
package com.ixroren.api.http.request.v2.smartdial

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.PhoneNumber

class GetSmartDial(
    @field:JsonProperty("smartdial_country_iso2")
    val country: CountryISO,
    @field:JsonProperty("dest_phone")
    val phone: PhoneNumber
): ObjectCommand<GetSmartDial.Result>(Result::class, DataPlacement.DataObject) {

    /**
     * Because label is not a constructor parameter, every request sends it as an empty string.
     */
    @JsonProperty("label")
    val label: String = ""

    override val properties = Command.Properties(Controller.smartdial, "generate")

    /**
     * The alias property is filled from the reply's label key.
     */
    data class Result @JsonCreator constructor(
        @field:JsonProperty("smartdial")
        val smartdial: String,
        @field:JsonProperty("label")
        val alias: String
    )
}
