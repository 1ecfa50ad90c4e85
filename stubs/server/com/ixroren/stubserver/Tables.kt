// Stand-in of the app's own Keku server (not rebuilt): the small fixed tables it answers from:
// call and SMS rates by number prefix, smartdial countries and regions, and the credit and plan
// items offered for purchase (purchases themselves answer unpaid).
package com.ixroren.stubserver

import java.math.BigDecimal

/** One destination of the rates table; prices in cents (a minute of a call, one SMS). */
class RateEntry(val prefix: String, val destination: String, val iso2: String, val countryId: Int,
                val callCents: BigDecimal, val smsCents: BigDecimal?)

class SmartdialRegionEntry(val iso2: String, val abbreviation: String, val name: String, val areaCode: String) {
    /** The local access numbers of the region: its area code followed by a fixed exchange. */
    fun numbers(count: Int = 5): List<String> = (0 until count).map { "+1${areaCode}46${"%05d".format(1000 + it * 37)}" }
}

class PlanEntry(val planId: Long, val item: String, val iso2: String?, val minutes: Long, val days: Int, val priceDollars: String)

object Tables {
    val rates = listOf(
        RateEntry("1", "United States / Canada", "US", 223, BigDecimal("1.00"), BigDecimal("2.00")),
        RateEntry("44", "United Kingdom", "UK", 222, BigDecimal("1.50"), BigDecimal("4.00")),
        RateEntry("49", "Germany", "DE", 81, BigDecimal("1.90"), BigDecimal("5.00")),
        RateEntry("91", "India", "IN", 99, BigDecimal("1.20"), BigDecimal("3.00")),
        RateEntry("254", "Kenya", "KE", 111, BigDecimal("9.00"), BigDecimal("6.00")),
        RateEntry("880", "Bangladesh", "BD", 19, BigDecimal("2.50"), null)
    )

    /** Longest matching prefix of the digits of [number], or null when no destination serves it. */
    fun rateFor(number: String): RateEntry? {
        val digits = digitsOf(number)
        return rates.filter { digits.startsWith(it.prefix) }.maxByOrNull { it.prefix.length }
    }

    val smartdialCountries = listOf(
        Triple(223, "United States", "US"),
        Triple(38, "Canada", "CA")
    )

    val smartdialRegions = listOf(
        SmartdialRegionEntry("US", "NY", "New York", "212"),
        SmartdialRegionEntry("US", "NJ", "New Jersey", "201"),
        SmartdialRegionEntry("US", "CA", "California", "213"),
        SmartdialRegionEntry("CA", "ON", "Ontario", "416"),
        SmartdialRegionEntry("CA", "QC", "Quebec", "514")
    )

    val plans = listOf(
        PlanEntry(1078, "Unlimited Calls to Canada", "CA", -1, 30, "9.99"),
        PlanEntry(1092, "Kenya Safaricom 345", "KE", 345, 22, "14.99"),
        PlanEntry(1213, "Bangladesh 260", "BD", 260, 29, "4.99")
    )

    val creditAmounts = listOf("5.00", "10.00", "25.00")
}

/**
 * The digits of a phone number with its country code, without "+", spaces or dashes; the "011"
 * international prefix the app puts before non-NANP numbers is dropped.
 */
fun digitsOf(number: String): String = number.filter { it.isDigit() }.let { if (it.startsWith("011")) it.substring(3) else it }
