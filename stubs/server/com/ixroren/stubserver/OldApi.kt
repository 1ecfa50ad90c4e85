// Stand-in of the app's own Keku server (not rebuilt): the form API as the old version's screens
// (org.IxroRen.KekuApi) call it. Same addresses as API v1 (POST <base>/_api/json/<controller>), but
// the form has the field "request" only (no "apiversion"), and the answer holds one command object,
// {"commands":{"status":"ok","data":...}}, the login's answer a list of it with "status":"OK".
// It answers from the same accounts and tables as LegacyApi.
package com.ixroren.stubserver

import com.fasterxml.jackson.databind.JsonNode
import java.math.BigDecimal
import okhttp3.mockwebserver.MockResponse

object OldApi {
    private val routes: List<Route> = listOf(
        // The rates screens: countries as [id, name, ISO2, country code], rates as [prefix, destination, cents a minute]
        Route(V1 + "rates", "get_countries", Auth.None) {
            Tables.rates.groupBy { it.countryId }.map { (id, entries) ->
                val first = entries.minByOrNull { it.prefix.length }!!
                listOf(id.toString(), first.destination, first.iso2, first.prefix)
            }
        },
        Route(V1 + "rates", "get_country_rates", Auth.None) {
            val countryId = text("countryid")
            Tables.rates.filter { it.countryId.toString() == countryId }.map { listOf(it.prefix, it.destination, it.callCents.toPlainString()) }
        },
        // The old login (SplashScreen, SIPClient): the account's SIP details
        Route(V1 + "login", "login", Auth.Required) {
            Embedded(mapOf("sip_passwd" to me.password, "sip_domain_a" to "127.0.0.1", "sip_ip_a" to "127.0.0.1",
                "callerid" to digitsOf(me.defaultCallerId), "turn_server" to "", "first_login" to 0, "invite_flag" to 0,
                "max_bonus_amount" to "0", "min_contact_amount" to 0,
                "templates" to mapOf("emailtext" to "", "smstext" to "", "descriptiontext" to "", "bonustext" to "")))
        },
        Route(V1 + "user", "set-password", Auth.Required) {
            me.password = text("newpassword")
            null
        },
        Route(V1 + "user", "get-balance", Auth.Required) {
            // In cents, as the old screens divide by 100
            val bonus = me.available(now) - me.credits
            Embedded(mapOf("balance" to listOf(mapOf("balance" to cents(me.credits), "bonus" to cents(bonus), "bonus_minutes" to "0")),
                "buckets" to listOf(emptyMap<String, Any>())))
        },
        Route(V1 + "user", "get-settings", Auth.Required) {
            mapOf("auto_recharge" to if (me.autoRechargeAmount > 0) 1 else 0, "auto_recharge_amount" to me.autoRechargeAmount * 100,
                "remaining_balance_notification" to if (me.balanceNotification) 1 else 0, "outgoing-international-calls" to 0)
        },
        Route(V1 + "user", "auto-recharge", Auth.Required) {
            me.autoRechargeAmount = if (bool("auto_recharge")) command.get("auto_recharge_amount")?.asInt() ?: 0 else 0
            null
        },
        Route(V1 + "user", "remaining-balance-notification", Auth.Required) {
            me.balanceNotification = bool("switch")
            null
        },
        // Recent calls, newest first: [id, from, to, direction, date, seconds, number, minutes, cost in dollars, rate, destination,
        // call type (1 incoming, 2 outgoing, 3 missed), contact id (0: none)]
        Route(V1 + "user", "recent_calls", Auth.Required) {
            me.calls.sortedByDescending { it.date }.map { call ->
                val number = if (call.direction == "outgoing") call.to else call.from
                val type = when (call.direction) { "incoming" -> 1; "outgoing" -> 2; else -> 3 }
                listOf(call.entryId.toString(), call.from, call.to, call.direction, LegacyApi.date(call.date), call.billingSeconds.toString(),
                    number, call.billedMinutes.toString(), call.costCents.movePointLeft(2).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
                    call.rateCents?.toPlainString().orEmpty(), call.destination, type, 0L)
            }
        }
    )

    private val byKey = routes.associateBy { it.path + "#" + it.type }

    /** A request of the old screens: no "apiversion" field, and a command this API answers. */
    fun handles(path: String, formBody: String): Boolean {
        val form = LegacyApi.parseForm(formBody)
        if ("apiversion" in form) return false
        return commandOf(form["request"] ?: return false)?.let { byKey.containsKey(path + "#" + it.get("type")?.asText()) } ?: false
    }

    fun answer(server: KekuServer, path: String, formBody: String): MockResponse {
        val command = commandOf(LegacyApi.parseForm(formBody).getValue("request"))!!
        val route = byKey.getValue(path + "#" + command.get("type").asText())
        val answer = LegacyApi.json.readTree(server.legacy.answer(route, command, command.get("login")?.asText(), command.get("password")?.asText()))
        val result = answer.get("commands").get(0)
        val body = if (route.type == "login") {
            // The old login reads a list and "OK"; a blocked account by its message
            (result as com.fasterxml.jackson.databind.node.ObjectNode).put("status", result.get("status").asText().uppercase())
            if (result.get("error")?.asText() == ApiError.AccountIsBlocked.code.toString()) result.put("message", ApiError.AccountIsBlocked.message)
            LegacyApi.json.createObjectNode().also { it.putArray("commands").add(result) }
        } else {
            LegacyApi.json.createObjectNode().set<JsonNode>("commands", result)
        }
        return RestApi.jsonResponse(LegacyApi.json.writeValueAsString(body))
    }

    private fun commandOf(request: String): JsonNode? = try {
        LegacyApi.json.readTree(request).get("commands")?.let { if (it.isArray) it[0] else it }
    } catch (e: Exception) {
        null
    }

    private fun cents(dollars: BigDecimal): String = dollars.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).toPlainString()
}
