/*
 * Requests the smartdial regions of one country, sent as smartdial_country_iso2, and reads the
 * reply as a list of SmartdialRegion objects.
 */
package com.ixroren.api.http.request.v2.smartdial

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectListResultCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.core.model.country.SmartdialRegion
import com.ixroren.core.model.type.CountryISO

class GetRegionList(
    @field:JsonProperty("smartdial_country_iso2")
    val countryISO: CountryISO
): ObjectListResultCommand<SmartdialRegion>(SmartdialRegion::class) {
    override val properties = Command.Properties(Controller.smartdial, "get-region-list")
}
