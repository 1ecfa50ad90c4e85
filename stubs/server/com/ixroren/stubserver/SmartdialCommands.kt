// Stand-in of the app's own Keku server (not rebuilt): smartdial, i.e. local access numbers that
// reach one destination each: the countries and regions offered (Tables), the numbers still free in
// a region for this account, the number assigned to a destination, and the ones the app saves.
package com.ixroren.stubserver

fun smartdialRoutes(): List<Route> = listOf(
    Route(V2 + "smartdial", "get-country-list", Auth.Optional) {
        Tables.smartdialCountries.map { (id, name, iso2) -> mapOf("countryid" to id, "country" to name, "iso2" to iso2, "countrycode" to "1") }
    },
    Route(V2 + "smartdial", "get-region-list", Auth.Required) {
        val iso2 = text("smartdial_country_iso2").uppercase()
        Tables.smartdialRegions.filter { it.iso2 == iso2 }.map { region ->
            mapOf("area_abbreviation" to region.abbreviation, "region" to region.name, "areacode" to region.areaCode,
                "smartdial_country_iso2" to region.iso2, "sd_count" to freeNumbers(me, region).size)
        }
    },
    Route(V2 + "smartdial", "get-available-list", Auth.Required) {
        val iso2 = text("smartdial_country_iso2").uppercase()
        val asked = text("region")
        val region = Tables.smartdialRegions.firstOrNull { it.iso2 == iso2 && (it.areaCode == asked || it.name.equals(asked, true) || it.abbreviation == asked) }
            ?: throw ApiError.ResourceNotFound
        freeNumbers(me, region).map { mapOf("did" to digitsOf(it).removePrefix("1"), "smartdial" to it) }
    },
    Route(V2 + "smartdial", "generate", Auth.Required) {
        val destination = digitsOf(normalizePhone(text("dest_phone")))
        val iso2 = text("smartdial_country_iso2").uppercase()
        val (number, label) = me.smartdials[destination]?.takeIf { it.third == iso2 }?.let { it.first to it.second } ?: run {
            // Assigned from the first region of the country that still has a free number
            val free = Tables.smartdialRegions.filter { it.iso2 == iso2 }.flatMap { freeNumbers(me, it) }.firstOrNull()
                ?: throw ApiError.ResourceUnavailable
            val label = optText("label")?.takeIf { it.isNotBlank() } ?: Tables.rateFor(destination)?.destination ?: "+$destination"
            me.smartdials[destination] = Triple(free, label, iso2)
            free to label
        }
        mapOf("smartdial" to number, "label" to label)
    },
    Route(V2 + "smartdial", "insert", Auth.Required) {
        val destination = digitsOf(normalizePhone(text("dest_phone")))
        val number = normalizePhone(text("smartdial"))
        val iso2 = text("smartdial_country_iso2").uppercase()
        if (Tables.smartdialRegions.none { region -> region.iso2 == iso2 && number in region.numbers() }) throw ApiError.ResourceNotFound
        // A number reaches one destination: it leaves the destination that had it
        me.smartdials.entries.removeIf { it.value.first == number && it.key != destination }
        me.smartdials[destination] = Triple(number, optText("label")?.trim().orEmpty().ifEmpty { me.smartdials[destination]?.second ?: "+$destination" }, iso2)
        null
    }
)

/** The numbers of [region] not yet reaching a destination of [account]. */
private fun freeNumbers(account: Account, region: SmartdialRegionEntry): List<String> =
    region.numbers().filter { number -> account.smartdials.values.none { it.first == number } }
