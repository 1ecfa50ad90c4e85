/*
 * Holds a purchase record read through Jackson: the bundle it applies to, the transaction amounts
 * and currency, and a description; code outside the class can read bundleId and transaction but
 * not assign them.
 */
package com.ixroren.ui.purchase

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.type.BundleId
import java.math.BigDecimal

class PurchaseDetails {

    /**
     * amountBeforeTax sits beside amount, so the tax part is their difference rather than a
     * separate field.
     */
    data class Transaction(
        @field:JsonProperty("amount") val amount: BigDecimal,
        @field:JsonProperty("amountbeforetax") val amountBeforeTax: BigDecimal,
        @field:JsonProperty("currency") val currency: String
    )

    @JsonProperty("bundleid")
    var bundleId: BundleId? = null
        private set

    @JsonProperty("transaction")
    var transaction: Transaction? = null
        private set

    @JsonProperty("description")
    val description: String = ""
}
