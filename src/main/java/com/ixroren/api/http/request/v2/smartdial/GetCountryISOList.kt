/*
 * Fetches the smartdial country list by parsing the reply's data object as Country records, then
 * keeps only each record's ISO code, so callers get a List<CountryISO>.
 */
package com.ixroren.api.http.request.v2.smartdial

import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.http.impl.map
import com.ixroren.core.model.country.Country
import com.ixroren.core.model.type.CountryISO

/**
 * The request carries no fields, and the map step runs on the already parsed list.
 */
class GetCountryISOList: ObjectCommand<List<CountryISO>>(
    CommandResultParser.forListOf(
        Country::class,
        DataPlacement.DataObject
    ).map { list ->
        list.map { it.ISO }
    }
) {
    override val properties = Command.Properties(Controller.smartdial, "get-country-list")
}
