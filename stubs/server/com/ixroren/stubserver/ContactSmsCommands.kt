// Stand-in of the app's own Keku server (not rebuilt): the address book uploaded by the app and the
// Keku users found in it, the account's profile, SMS (sent, charged by the rates table, delivered to a
// Keku user's inbox when the number is one, status moving from pending to delivered once the app has
// polled it as sent) and the rates of numbers.
package com.ixroren.stubserver

import java.math.BigDecimal

/** Whether an address-book number and a caller id are the same phone (the book may lack the country code). */
fun samePhone(bookNumber: String, callerId: String): Boolean {
    val book = digitsOf(bookNumber)
    val own = digitsOf(callerId)
    return book == own || (book.length >= 9 && own.endsWith(book))
}

fun contactRoutes(): List<Route> = listOf(
    Route(V1 + "user/contact", "save-all-contacts-xml3", Auth.Required) {
        if (optText("override") == "true") me.contacts.clear()
        list("data").forEach { contact -> me.contacts[contact.get("id").asLong()] = contact }
        null
    },
    Route(V1 + "user/contact", "delete-contact", Auth.Required) {
        me.contacts.remove(text("contact_id").toLongOrNull()) ?: throw ApiError.ResourceNotFound
        null
    },
    Route(V1 + "user/contact", "get-contacts-presence3", Auth.Required) {
        val asked = command.get("contact_ids")?.takeUnless { it.isNull }?.map { it.asLong() }?.toSet()
        val others = state.accounts.values.filter { it !== me && !it.blocked }
        me.contacts.filterKeys { asked == null || it in asked }.mapNotNull { (id, contact) ->
            val numbers = contact.get("p")?.map { it.get("n").asText() } ?: emptyList()
            others.firstOrNull { other -> numbers.any { n -> other.callerIds.any { samePhone(n, it.phone) } } }
                ?.let { id.toString() to it.userId }
        }.toMap()
    },
    Route(V1 + "user/contact", "get-contact-profile", Auth.Required) {
        listOf(mapOf(
            "first_name" to null, "last_name" to null, "company" to null,
            "emails" to listOfNotNull(me.email?.let { mapOf("email_type" to "Email", "email_address" to it) }),
            "phones" to me.callerIds.map { callerId ->
                val rate = Tables.rateFor(callerId.phone)
                mapOf("phone_type" to "Mobile", "phone_number" to callerId.phone,
                    "country_code" to (rate?.prefix?.toInt() ?: 0), "country_id" to (rate?.countryId ?: 0))
            }
        ))
    },
    Route(V2 + "messages", "get-list", Auth.Required) {
        val before = optText("lastrecord")?.toLongOrNull()
        val limit = command.get("limit")?.asInt()?.takeIf { it > 0 } ?: 50
        me.sms.filter { before == null || it.id < before }.sortedByDescending { it.id }.take(limit).map(::smsJson)
    }
)

fun smsJson(sms: StoredSms): Map<String, Any?> = mapOf(
    "entryid" to sms.id.toString(), "direction" to sms.direction, "from" to sms.from, "to" to sms.to,
    "text" to sms.text, "date_created" to LegacyApi.date(sms.createdAt), "date_updated" to LegacyApi.date(sms.updatedAt),
    "status" to sms.status, "cost" to money(sms.costCents), "rate" to money(sms.rateCents), "destination" to sms.destination
)

/**
 * Sends an SMS from [account] to [to]: charged at the SMS rate of the number's destination, kept as
 * pending, and put into the inbox of the Keku account whose caller id [to] is.
 */
fun sendSms(server: KekuServer, account: Account, to: String, text: String, now: Long): StoredSms {
    val phone = normalizePhone(to)
    val rate = Tables.rateFor(phone)?.takeIf { it.smsCents != null } ?: throw ApiError.BadPhoneNumber
    val cost = rate.smsCents!!
    if (account.available(now) < cost.movePointLeft(2)) throw ApiError.LowBalance
    account.charge(cost.movePointLeft(2), now)
    account.callerIds.firstOrNull { digitsOf(it.phone) == digitsOf(account.defaultCallerId) }?.lastUsed = now
    val sms = StoredSms(server.state.nextId(), "outgoing", account.defaultCallerId, phone, text, now, now, "pending", cost, cost, rate.destination)
    account.sms += sms
    server.state.accountByPhone(phone)?.let { receiver ->
        receiver.sms += StoredSms(server.state.nextId(), "incoming", account.defaultCallerId, phone, text, now, now, "delivered",
            BigDecimal.ZERO, BigDecimal.ZERO, rate.destination)
    }
    return sms
}

/** The status of a sent SMS: pending until the app has seen it so once, then delivered. */
fun pollSmsStatus(sms: StoredSms, now: Long): String {
    if (sms.status == "pending" && sms.statusPolled) {
        sms.status = "delivered"
        sms.updatedAt = now
    }
    sms.statusPolled = true
    return sms.status
}
