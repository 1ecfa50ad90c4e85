package com.ixroren.api.http.request.v1.rates

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ListOfRawRowsCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.Rates
import com.ixroren.api.type.Cents
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.PhoneNumberUtils

/**
 * Rates for numbers in the server's form (see PhoneNumberUtils.preparePhoneNumberForServerAPI).
 * Each data row is [number, call rate, SMS rate, local number]; "-1" as local number means none.
 */
class GetRates(@field:JsonProperty("numbers") val numbers: List<String>) : ListOfRawRowsCommand<Rates>() {

    override val properties = Command.Properties(Controller.rates, "get_numbers_rate1")

    /**
     * Only the number column is required. Missing trailing columns pass null to Cents.fromAny and
     * leave localNumber null.
     */
    override fun mapItem(rawData: List<Any>): Rates = Rates(
            phoneNumber = rawData[0].toString(),
            callPrice = Cents.fromAny(rawData.getOrNull(1)),
            smsPrice = Cents.fromAny(rawData.getOrNull(2)),
            localNumber = rawData.getOrNull(3)?.toString()?.takeUnless { it.isEmpty() || it == "-1" }
    )

    companion object {
        // Builds the request from E.164 numbers, each converted to the server's form.
        fun forNumbers(numbers: List<PhoneNumber>) =
                GetRates(numbers.map { PhoneNumberUtils.convertInternationalNumberForJSON(it.e164String) })
    }
}
