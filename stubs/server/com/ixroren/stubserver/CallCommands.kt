// Stand-in of the app's own Keku server (not rebuilt): the calls side of the form API: TURN
// credentials (time-limited, signed with the server's secret), recent calls made through the web
// socket, their recordings and voicemails (served as WAV files under <base>/_media/), and the caller
// ids' forwarding rules with their greetings (uploaded by the app, see Media.kt).
package com.ixroren.stubserver

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** TURN REST credentials: the login is "<expiry seconds>:<account>", the password its HMAC-SHA1. */
fun turnCredentials(account: Account, secret: String, now: Long): Map<String, Any> {
    val ttl = 24L * 3600
    val login = "${now / 1000 + ttl}:${account.login}"
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
    val password = Base64.getEncoder().encodeToString(mac.doFinal(login.toByteArray()))
    return mapOf("login" to login, "password" to password, "ip" to "127.0.0.1", "password_ttl" to ttl)
}

fun callRoutes(): List<Route> = listOf(
    Route(V2 + "calls", "get-turn-creds", Auth.Required) {
        listOf(turnCredentials(me, server.turnSecret, now))
    },
    Route(V2 + "user", "recent-calls-list", Auth.Required) {
        val before = optText("lastrecord")?.toLongOrNull()
        me.calls.filter { before == null || it.entryId < before }.sortedByDescending { it.entryId }.take(20).map { call ->
            mapOf(
                "entryid" to call.entryId, "date" to LegacyApi.date(call.date), "from" to call.from, "to" to call.to,
                "direction" to call.direction, "billing_duration" to call.billedMinutes * 60, "cost" to money(call.costCents),
                "rate" to (call.rateCents?.let(::money) ?: "0.00"), "destination" to call.destination,
                "access_number" to null, "alias" to null, "recording" to call.recording, "voicemail" to call.voicemail
            )
        }
    },
    Route(V2 + "user", "get-call-recording", Auth.Required) {
        val call = ownCall(text("entry_id"))
        if (call.recording != "ready") throw ApiError.ResourceUnavailable
        // Without full access only the preview can be played, and nothing can be shared; durations are in milliseconds
        fun file(kind: String, seconds: Int, playable: Boolean): Map<String, Any?> {
            val url = server.url("_media/recording/${call.entryId}/$kind.wav")
            return mapOf("url" to url.takeIf { playable }, "duration" to seconds * 1000, "size" to Media.silentWav(seconds).size,
                "public-url" to url.takeIf { me.fullRecordingsAccess }, "mime-type" to "audio/wav")
        }
        mapOf("preview" to file("preview", call.previewSeconds, true),
            "full" to file("full", call.billingSeconds, me.fullRecordingsAccess))
    },
    Route(V2 + "calls", "remove-call-recordings", Auth.Required) {
        list("entry-ids").forEach { ownCall(it.asText()).recording = "unavailable" }
        null
    },
    Route(V2 + "calls", "get-voicemail", Auth.Required) {
        val call = ownCall(text("call_id"))
        if (call.voicemail != "ready") throw ApiError.ResourceUnavailable
        val bytes = Media.silentWav(call.voicemailSeconds)
        mapOf("file" to mapOf("url" to server.url("_media/voicemail/${call.entryId}.wav"), "duration" to call.voicemailSeconds * 1000,
            "size" to bytes.size, "mime_type" to "audio/wav"))
    },
    Route(V2 + "virtual_numbers", "add-call-forwarding-rule", Auth.Required) {
        val src = text("src_phone_number")
        if (!me.hasCallerId(src)) throw ApiError.NotRegisteredCallerId
        val rule = ForwardingRule(state.nextId(), normalizePhone(src), optText("forward_phone_number")?.let(::normalizePhone),
            optText("extension"), ownGreeting(optText("file_id")), bool("vm_enabled"), ownGreeting(optText("vm_greeting_file_id")))
        me.forwardingRules += rule
        mapOf("rule_id" to rule.id)
    },
    Route(V2 + "virtual_numbers", "get-call-forwarding-rules-list", Auth.Required) {
        val src = text("src_phone_number")
        me.forwardingRules.filter { digitsOf(it.srcPhone) == digitsOf(src) }.map { rule ->
            mapOf(
                "rule_id" to rule.id, "src_phone_number" to rule.srcPhone, "forward_phone_number" to rule.forwardPhone,
                "extension" to rule.extension, "greeting" to greetingJson(rule.greetingFileId), "vm_enabled" to rule.voicemail,
                "vm_greeting_file_id" to greetingJson(rule.voicemailGreetingFileId)
            )
        }
    },
    Route(V2 + "virtual_numbers", "update-call-forwarding-rule", Auth.Required) {
        val rule = ownRule(text("rule_id"))
        rule.forwardPhone = optText("forward_phone_number")?.let(::normalizePhone)
        rule.extension = optText("extension")
        rule.greetingFileId = ownGreeting(optText("file_id"))
        rule.voicemail = bool("vm_enabled")
        rule.voicemailGreetingFileId = ownGreeting(optText("vm_greeting_file_id"))
        null
    },
    Route(V2 + "virtual_numbers", "remove-call-forwarding-rule", Auth.Required) {
        me.forwardingRules.remove(ownRule(text("rule_id")))
        null
    }
)

private fun CommandContext.ownCall(entryId: String): CallRecord =
    me.calls.firstOrNull { it.entryId.toString() == entryId } ?: throw ApiError.ResourceNotFound

private fun CommandContext.ownRule(ruleId: String): ForwardingRule =
    me.forwardingRules.firstOrNull { it.id.toString() == ruleId } ?: throw ApiError.ResourceNotFound

/** A greeting file id of this account (or null when none is given). */
private fun CommandContext.ownGreeting(fileId: String?): String? =
    fileId?.also { if (state.greetings[it]?.owner != me.login) throw ApiError.ResourceNotFound }

private fun CommandContext.greetingJson(fileId: String?): Map<String, Any>? =
    fileId?.let { state.greetings[it] }?.let { mapOf("file_id" to it.fileId, "duration" to it.durationSeconds) }
