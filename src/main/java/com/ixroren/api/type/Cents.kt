/*
 * Holds a money amount in cents as a BigDecimal rounded half-up to two places. It can be built
 * from JSON numbers or strings, combined with plus and minus, and printed either as cents with a ¢
 * sign or as dollars through Dollars. Marker strings such as unknown or -1.00 parse to null.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class Cents(amount: BigDecimal) : Comparable<Cents> {
    companion object {
        private val centsSign = "¢"
        val ZERO = Cents(BigDecimal.ZERO)

        private val format = DecimalFormat("0.00", DecimalFormatSymbols(Locale.US))
        private val formatWithCurrencySign = DecimalFormat("$centsSign" + "0.00", DecimalFormatSymbols(Locale.US))

        @JsonCreator
        @JvmStatic
        fun fromDouble(cents: Double) = Cents(BigDecimal(cents))

        @JsonCreator
        @JvmStatic
        fun fromString(rate: String?): Cents? =
                if (rate == null || rate in setOf("-1.00", "", "unknown", "null", "(null)")) {
                    null
                } else {
                    fromDouble(rate.toDouble())
                }

        @JvmStatic
        fun fromAny(rawMoney: Any?): Cents? = when (rawMoney) {
            is String -> Cents.fromString(rawMoney)
            is Int -> Cents.fromDouble(rawMoney.toDouble())
            is Double -> Cents.fromDouble(rawMoney)
            is Long -> Cents.fromDouble(rawMoney.toDouble())
            is Float -> Cents.fromDouble(rawMoney.toDouble())
            else -> null
        }
    }

    /**
     * Example: fromDouble(2.125) stores 2.13; the fixed scale of two also keeps equals and
     * hashCode consistent with compareTo.
     */
    val amount: BigDecimal = amount.setScale(2, BigDecimal.ROUND_HALF_UP)

    private val amountInDollars : BigDecimal
        get() = amount.divide(BigDecimal.valueOf(100))

    fun toDollars() = Dollars(amountInDollars)
    @JvmOverloads
    fun asCentsString(withCurrencySign : Boolean = true) = (if (withCurrencySign) formatWithCurrencySign else format).format(amount)
    fun asDollarsString() : String = toDollars().toString(true)

    fun toString(includeSign : Boolean = false) = asCentsString(includeSign)
    override fun toString() = toString(false)
    fun toDouble() = amount.toDouble()
    val isFree get() = amount.signum() == 0

    operator fun plus(other: Cents) = Cents(amount + other.amount)
    operator fun minus(other: Cents) = Cents(amount - other.amount)

    override fun equals(other: Any?) = other is Cents && this.amount == other.amount
    override fun hashCode(): Int = amount.hashCode()
    override fun compareTo(other: Cents) = this.amount.compareTo(other.amount)
}
