/*
 * Holds a dollar amount as a BigDecimal at whatever scale it was given. It converts to Cents by
 * multiplying by 100 and formats with two decimals, with or without a $ sign.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class Dollars(private val amount: BigDecimal) {
    companion object {
        private val format = DecimalFormat("0.00", DecimalFormatSymbols(Locale.US))
        private val formatWithCurrencySign = DecimalFormat("$" + "0.00", DecimalFormatSymbols(Locale.US))
        @JvmStatic
        @JsonCreator
        fun fromString (string: String) = Dollars(BigDecimal(string))
    }
    /**
     * Example: 2.5 dollars gives 250.0, which Cents rounds to 250.00.
     */
    fun toCents() : Cents = Cents(amountInCents)
    private val amountInCents
        get() = amount * BigDecimal.valueOf(100)

    /**
     * DecimalFormat applies its default half-even rounding, so 0.125 prints as 0.12.
     */
    fun toString(includeSign : Boolean = false) : String = (if(includeSign) formatWithCurrencySign else format).format(amount)

    operator fun plus(other:Dollars) : Dollars = Dollars(amount + other.amount)
    operator fun minus(other:Dollars) : Dollars = Dollars(amount - other.amount)
    /**
     * BigDecimal equality counts scale, so 1.0 and 1.00 are not equal here.
     */
    override fun equals(other: Any?) = other is Dollars && this.amount == other.amount
    override fun hashCode(): Int = this.amount.hashCode()
    override fun toString() = "Dollars(${toString(true)})"
}
