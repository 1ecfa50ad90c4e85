/*
 * Stores a smartdial number against a destination phone and country through the insert action, and
 * as a UnitCommand it declares no result type.
 */
package com.ixroren.api.http.request.v2.smartdial

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.PhoneNumber

class SaveSmartDial(
    @field:JsonProperty("dest_phone")
    val phoneNumber: PhoneNumber,
    @field:JsonProperty("smartdial_country_iso2")
    val country: CountryISO,
    @field:JsonProperty("smartdial")
    val smartdial: PhoneNumber,
    @field:JsonProperty("label")
    val label: String = " "
): UnitCommand() {
    override val properties = Command.Properties(Controller.smartdial, "insert")
}
