/*
 * Models an account balance read from JSON: a Dollars credit plus lists of bonuses and plans, with
 * JSON keys mapped by Jackson annotations. getTotalBonusAmount reduces the bonus list to one
 * Dollars sum. The companion parses an embedded JSON array into sample plans through
 * plansFromJson, which supplies the list's element type explicitly.
 */
package com.ixroren.api.struct

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.type.Dollars
import com.ixroren.api.type.KekuDateTime
import com.ixroren.core.model.type.CountryISO
import com.ixroren.infra.json.Json

/**
 * The credit comes from the key "credits". Bonuses and plans are marked not required and default
 * to empty lists, so when the Kotlin default is applied, readers see an empty list rather than
 * null.
 */
data class AccountBalance(
    @JsonProperty("credits") val credit: Dollars,
    @JsonProperty("bonuses", required = false) val bonuses: List<Bonus> = emptyList(),
    @JsonProperty("plans", required = false) val plans: List<Plan> = emptyList()
) {

    /**
     * Expired bonuses are skipped and the remaining amounts of the rest are added with Dollars'
     * plus, from zero, so no bonus (or only expired ones) gives zero.
     */
    fun getTotalBonusAmount() = bonuses
        .filterNot { it.expired }
        .map { it.remaining }
        .fold(Dollars.fromString("0")) { accumulatedAmount, nextAmount -> accumulatedAmount + nextAmount }

    data class Plan(
        @JsonProperty("minutesleft")
        val minutesLeft: Long,
        @JsonProperty("minutestotal")
        val minutesTotal: Long,
        @JsonProperty("autorenew")
        val isAutorenewing: Boolean,
        @JsonProperty("iso2")
        val countryISO: CountryISO?,
        @JsonProperty("expdate")
        val expirationDate: KekuDateTime,
        @JsonProperty("item")
        val name: String,
        @JsonProperty("value")
        val benefitsDescription: String,
        @JsonProperty("pid")
        val planId: Long
    )

    /**
     * getTotalBonusAmount reads only expired and remaining; amount, spent and the nullable dates
     * are carried as received.
     */
    data class Bonus(
        @JsonProperty("bonusid")
        val id: Long,
        @JsonProperty("amount")
        val amount: Dollars,
        @JsonProperty("spent")
        val spent: Dollars,
        @JsonProperty("remaining")
        val remaining: Dollars,
        @JsonProperty("creationdate")
        val receivedAt: KekuDateTime?,
        @JsonProperty("expdate")
        val expirationDate: KekuDateTime?,
        @JsonProperty("expired")
        val expired: Boolean,
        @JsonProperty("description")
        val description: String
    )

    companion object {

        /**
         * Parsed as soon as the companion is initialised, so a parse failure surfaces as an error
         * while the class is being loaded.
         */
        private val plansSampler: List<Plan> = plansFromJson(
            """[
            {
              "minutesleft" : "-1",
              "autorenew" : true,
              "countryid" : 38,
              "minutestotal" : "-1",
              "value" : "9 days",
              "iso2" : "CA",
              "expdate" : "2017-10-21 23:59:59",
              "item" : "Unlimited Calls to Canada",
              "pid" : 1078
            },
            {
              "minutesleft" : "345",
              "autorenew" : false,
              "countryid" : 111,
              "minutestotal" : "345",
              "value" : "345 min \/ 22 days",
              "iso2" : "KE",
              "expdate" : "2017-11-03 23:59:59",
              "item" : "Kenya Safaricom 345",
              "pid" : 1092
            },
            {
              "minutesleft" : "260",
              "autorenew" : false,
              "countryid" : 19,
              "minutestotal" : "260",
              "value" : "260 min \/ 29 days",
              "iso2" : "BD",
              "expdate" : "2017-11-10 23:59:59",
              "item" : "Bangladesh 260",
              "pid" : 1213
            }
          ]"""
        )

        /**
         * The explicit List<Plan> type is needed because the generic argument is erased at
         * runtime; without it, the elements would not be built as Plan.
         */
        private fun plansFromJson(json: String) = Json.deserialize<List<Plan>>(
            json,
            Json.typeFactory.constructParametricType(List::class.java, Plan::class.java)
        )
    }
}
