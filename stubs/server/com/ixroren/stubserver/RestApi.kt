// Stand-in of the app's own Keku server (not rebuilt): the rest of its HTTP side: the v2rest login
// (<base>/_api2/rest/user, answered as Api2RestResponse: {"payload":{account, gate_server,
// turn_servers}} with the session cookie the web socket asks for, or {"error":{"message","code"}}),
// greeting upload (multipart, <base>/_api2/greetings/upload) and download, the WAV files of recordings
// and voicemails, and the pages behind authenticated purchase and invitation links (purchases answer
// unpaid: the page takes no payment and never reports one).
package com.ixroren.stubserver

import com.fasterxml.jackson.databind.JsonNode
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class RestApi(private val server: KekuServer) {
    private val json = LegacyApi.json
    private val state: ServerState get() = server.state

    /** v2rest: only "login" is a command of this version; the type comes from the body or the path's end. */
    fun handle(path: String, body: String): MockResponse {
        val request: JsonNode = if (body.isBlank()) json.createObjectNode() else json.readTree(body)
        val type = request.get("type")?.asText() ?: path.substringAfterLast('/')
        if (type != "login") return restError(ApiError.unknownCommand(type))
        val credentials = request.get("credentials") ?: request
        return try {
            val account = state.authenticate(credentials.get("login")?.asText(), credentials.get("password")?.asText())
            val token = state.newSession(account)
            val payload = mapOf(
                "account" to mapOf("has_email" to (account.email != null)),
                "gate_server" to server.gateAddress,
                "turn_servers" to listOf(turnCredentials(account, server.turnSecret, System.currentTimeMillis()))
            )
            jsonResponse(json.writeValueAsString(mapOf("payload" to payload, "error" to null)))
                .addHeader("Set-Cookie", "${CallsSocket.SESSION_COOKIE}=$token; Path=/; Max-Age=2592000; HttpOnly")
        } catch (error: ApiError) {
            restError(error)
        }
    }

    private fun restError(error: ApiError): MockResponse =
        jsonResponse(json.writeValueAsString(mapOf("payload" to null, "error" to mapOf("message" to error.message, "code" to (error.code ?: 0)))))

    /** Multipart upload of a greeting: the "login"/"password" parts and the "extension_greeting" file. */
    fun uploadGreeting(contentType: String, body: ByteArray): MockResponse {
        val parts = Media.parseMultipart(contentType, body).associateBy { it.name }
        val route = Route("_api2/greetings/upload", "upload", Auth.Required) {
            val file = parts["extension_greeting"] ?: throw ApiError.missingField("extension_greeting")
            val (mime, seconds) = Media.audioLength(file.bytes) ?: throw ApiError.ResourceUnavailable
            val greeting = StoredGreeting("g" + state.nextId(), me.login, file.bytes, mime, seconds)
            state.greetings[greeting.fileId] = greeting
            mapOf("file_id" to greeting.fileId, "duration" to greeting.durationSeconds)
        }
        return jsonResponse(server.legacy.answer(route, json.createObjectNode().put("type", "upload"), parts["login"]?.text, parts["password"]?.text))
    }

    fun downloadGreeting(fileId: String?): MockResponse {
        val greeting = fileId?.let { state.greetings[it] } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", greeting.mimeType).setBody(Buffer().write(greeting.bytes))
    }

    /** _media/recording/<entry>/<preview|full>.wav and _media/voicemail/<entry>.wav */
    fun media(path: String): MockResponse {
        val segments = path.removePrefix("_media/").split('/')
        val entryId = segments.getOrNull(1)?.substringBefore('.')?.toLongOrNull()
        val call = state.accounts.values.flatMap { it.calls }.firstOrNull { it.entryId == entryId } ?: return MockResponse().setResponseCode(404)
        val seconds = when {
            segments[0] == "recording" && call.recording == "ready" -> if (segments.getOrNull(2) == "preview.wav") call.previewSeconds else call.billingSeconds
            segments[0] == "voicemail" && call.voicemail == "ready" -> call.voicemailSeconds
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(Media.silentWav(seconds)))
    }

    /** The page an authenticated purchase link opens: it names the account and what was asked, and takes no payment. */
    fun purchasePage(token: String?): MockResponse {
        val (login, target) = token?.let { state.pageTokens.remove(it) } ?: return html(403, "This link has expired.")
        return html(200, "Account $login: <a href=\"$target\">$target</a>.<br>" +
            "This is a stand-in of the Keku server: it takes no payment, so nothing has been bought and the account is unchanged.")
    }

    fun invitePage(code: String): MockResponse = html(200, "Invitation $code to Keku, cheap international calls and SMS.")

    private fun html(status: Int, text: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body><p>$text</p></body></html>")

    companion object {
        fun jsonResponse(body: String): MockResponse =
            MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)
    }
}
