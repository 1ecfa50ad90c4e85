// Stand-in of the app's own Keku server (not rebuilt): the account commands: phone verification
// and sign-up or sign-in by phone (codes "sent" by SMS or call are recorded in ServerState.issuedCodes), caller ids,
// e-mail, password, balance with bonuses and plans, account settings, purchase page addresses and
// credit offers (purchases answer unpaid), invitation link and device tokens.
package com.ixroren.stubserver

import java.math.BigDecimal
import java.net.URLEncoder

fun userRoutes(): List<Route> = listOf(
    Route(V2 + "user", "verify-phone-number-via-sms", Auth.None) {
        state.issueCode(normalizePhone(text("full-callerid")), "sms", now)
        null
    },
    Route(V2 + "user", "verify-phone-number-via-phone-call", Auth.None) {
        val used = list("routes-used").map { it.asLong() }.toSet()
        // Three call routes; each retry asks for one not used yet
        val route = (1L..3L).firstOrNull { it !in used } ?: throw ApiError.VerificationRateLimited
        state.issueCode(normalizePhone(text("full-callerid")), "call", now)
        mapOf("route-used" to route)
    },
    Route(V2 + "user", "verify-phone-number-activation-code", Auth.None) {
        val phone = state.checkCode(text("full-callerid"), text("activation-code"))
        // The account of this number signs in again; a new number signs up
        val account = state.accountByPhone(phone) ?: state.createAccount(phone)
        mapOf("full-callerid" to phone, "login" to account.login, "password" to account.password)
    },
    Route(V2 + "user", "update-email-address-on-account", Auth.Required) {
        val email = text("email-address").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError.InvalidEmail
        me.email = email
        null
    },
    Route(V2 + "user", "get-callerid-list", Auth.Optional) {
        account?.callerIds?.map { callerId ->
            mapOf(
                "country" to (Tables.rateFor(callerId.phone)?.iso2 ?: "US"),
                "default-callerid" to (digitsOf(callerId.phone) == digitsOf(me.defaultCallerId)),
                "full-callerid" to callerId.phone,
                "last-used" to callerId.lastUsed?.let(LegacyApi.Companion::date),
                "verified" to callerId.verified,
                "description" to if (callerId.virtual) "Virtual number" else null,
                "virtual" to callerId.virtual
            )
        } ?: emptyList<Any>()
    },
    Route(V2 + "user", "webrtc-set-default-callerid", Auth.Required) {
        val phone = text("phone")
        val callerId = me.callerIds.firstOrNull { digitsOf(it.phone) == digitsOf(phone) } ?: throw ApiError.NotRegisteredCallerId
        if (!callerId.verified) throw ApiError.NotVerifiedCallerId
        me.defaultCallerId = callerId.phone
        null
    },
    Route(V2 + "user", "get-account-balance", Auth.Required) {
        mapOf(
            "credits" to money(me.credits),
            "bonuses" to me.bonuses.map { bonus ->
                mapOf(
                    "bonusid" to bonus.id, "amount" to money(bonus.amount), "spent" to money(bonus.spent),
                    "remaining" to money(bonus.remaining), "creationdate" to LegacyApi.date(bonus.createdAt),
                    "expdate" to LegacyApi.date(bonus.expiresAt), "expired" to bonus.expired(now), "description" to bonus.description
                )
            },
            "plans" to me.plans.filter { it.expiresAt > now }.map { owned ->
                mapOf(
                    "minutesleft" to owned.minutesLeft.toString(), "minutestotal" to owned.plan.minutes.toString(),
                    "autorenew" to owned.autorenew, "iso2" to owned.plan.iso2, "expdate" to LegacyApi.date(owned.expiresAt),
                    "item" to owned.plan.item, "pid" to owned.plan.planId,
                    "value" to (if (owned.minutesLeft < 0) "" else "${owned.minutesLeft} min / ") + "${(owned.expiresAt - now) / ServerState.DAY} days"
                )
            }
        )
    },
    Route(V2 + "user", "get-authenticated-url", Auth.Required) {
        val target = optText("url") ?: server.url("controlpanel/" + text("resource"))
        val token = state.randomString(24)
        state.pageTokens[token] = me.login to target
        mapOf("url" to server.url("controlpanel/enter?token=$token&to=" + URLEncoder.encode(target, "UTF-8")))
    },
    Route(V2 + "user", "webview-available-credit", Auth.Optional) {
        Tables.creditAmounts.map { mapOf("item" to "Add \$$it credit", "value" to it, "category" to "credit") } +
            Tables.plans.map { mapOf("item" to it.item, "value" to it.priceDollars, "category" to "plan") } +
            mapOf("item" to "Virtual number", "value" to "4.99", "category" to "virtual_number")
    },
    Route(V2 + "user", "get-invitation-link", Auth.Required) {
        val code = java.lang.Long.toString(me.number * 7919 % 1_000_003 + 1_000_000, 36)
        mapOf("url" to server.url("invite/$code"), "code" to code)
    },
    Route(V2 + "user", "save-device-token", Auth.Required) {
        me.deviceTokens[text("token")] = text("token_type") to (command.get("push_notifications_version")?.asInt() ?: 1)
        null
    },
    Route(V2 + "settings", "get-account-settings", Auth.Required) {
        mapOf(
            // In cents, as UserSettingsImpl divides by 100
            "amt_recharge" to me.autoRechargeAmount * 100, "balance_notification" to me.balanceNotification,
            "connecting_notification" to me.connectingNotification, "call_recording_enabled" to me.callRecordingEnabled,
            "full_call_recordings_access" to me.fullRecordingsAccess
        )
    },
    Route(V2 + "settings", "get-call-recording-enabled", Auth.Required) {
        Embedded(mapOf("value" to (me.callRecordingEnabled ?: false)))
    },
    Route(V2 + "settings", "set-call-recording-enabled", Auth.Required) {
        me.callRecordingEnabled = bool("value")
        null
    }
)

/** An amount with at least two decimals, e.g. "0.50" or "0.045": charges by the second can leave fractions of a cent. */
fun money(amount: BigDecimal): String = amount.setScale(maxOf(2, amount.stripTrailingZeros().scale())).toPlainString()
