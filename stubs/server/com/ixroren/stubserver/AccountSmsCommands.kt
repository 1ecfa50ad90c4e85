// Stand-in of the app's own Keku server (not rebuilt): the version 1 commands: password change,
// auto-recharge and low-balance notification switches, recent orders (the credit payments), SMS
// sending and delivery status, and the rates of numbers (rows [number, call rate, SMS rate, local
// smartdial number or "-1"]).
package com.ixroren.stubserver

fun accountRoutes(): List<Route> = listOf(
    Route(V1 + "user", "set-password", Auth.Required) {
        val password = text("newpassword")
        if (password.isBlank()) throw ApiError.missingField("newpassword")
        me.password = password
        null
    },
    Route(V1 + "user", "auto-recharge", Auth.Required) {
        val amount = command.get("auto_recharge_amount")?.asInt() ?: throw ApiError.missingField("auto_recharge_amount")
        me.autoRechargeAmount = if (bool("auto_recharge")) amount else 0
        null
    },
    Route(V1 + "user", "remaining-balance-notification", Auth.Required) {
        me.balanceNotification = bool("switch")
        null
    },
    Route(V1 + "user", "recent_orders", Auth.Required) {
        // The credit payments as approved (1) card charges (0), in cents
        me.payments.map { (at, dollars) -> listOf(money(dollars.movePointRight(2)), 1, 0, LegacyApi.date(at)) }
    }
)

fun smsRoutes(): List<Route> = listOf(
    Route(V1 + "sybase/mt", "sms_send", Auth.Required) {
        Embedded(mapOf("orderid" to sendSms(server, me, text("phone_number"), text("message"), now).id.toString()))
    },
    Route(V1 + "sybase/sms", "get-sms-status", Auth.Required) {
        val codes = mapOf("pending" to 0, "delivered" to 2, "failed" to 99)
        Embedded(mapOf("send_status" to list("order_id").mapNotNull { id ->
            me.sms.firstOrNull { it.direction == "outgoing" && it.id.toString() == id.asText() }
                ?.let { listOf(id.asText(), codes.getValue(pollSmsStatus(it, now)).toString()) }
        }))
    },
    Route(V1 + "rates", "get_numbers_rate1", Auth.Optional) {
        list("numbers").map { it.asText() }.map { number ->
            val rate = Tables.rateFor(number)
            val local = account?.smartdials?.get(digitsOf(number))?.first
            listOf(number, rate?.callCents?.let(::money) ?: "-1.00", rate?.smsCents?.let(::money) ?: "-1.00", local ?: "-1")
        }
    }
)
