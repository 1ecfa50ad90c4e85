// Stand-in of the app's own Keku server (not rebuilt): the form API of versions 1 and 2
// (POST <base>/_api/json/<controller> and <base>/_api2/json/<controller>, fields "request" and
// "apiversion"). It reads the command of the request's "commands" list, checks the credentials sent
// with it and answers {"commands":[{"status":"ok","data":...}]}, the data embedded next to the status,
// or {"status":"failed","error":<code or message>}, as CommandResultParser reads them.
package com.ixroren.stubserver

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

enum class Auth { None, Optional, Required }

/** What a command sees: the server, its own fields, the account its credentials opened, the time. */
class CommandContext(val server: KekuServer, val command: JsonNode, val account: Account?, val now: Long) {
    val state: ServerState get() = server.state
    val me: Account get() = account ?: throw ApiError.WrongLoginPassword

    fun text(name: String): String = optText(name) ?: throw ApiError.missingField(name)
    fun optText(name: String): String? = command.get(name)?.takeUnless { it.isNull }?.asText()
    fun bool(name: String): Boolean = command.get(name)?.let { if (it.isTextual) it.asText().toBoolean() else it.asBoolean() }
        ?: throw ApiError.missingField(name)
    fun list(name: String): List<JsonNode> = command.get(name)?.toList() ?: emptyList()
}

/** Fields answered next to the status rather than under "data". */
class Embedded(val fields: Map<String, Any?>)

class Route(val path: String, val type: String, val auth: Auth, val handler: CommandContext.() -> Any?)

const val V1 = "_api/json/"
const val V2 = "_api2/json/"

class LegacyApi(private val server: KekuServer, routes: List<Route>) {
    private val routes = routes.associateBy { it.path + "#" + it.type }

    /** Answers the form request sent to [path]; a command this controller doesn't have fails. */
    fun handle(path: String, formBody: String): String {
        val form = parseForm(formBody)
        val request = json.readTree(form["request"] ?: return failure(ApiError.missingField("request")))
        val commands = request.get("commands")
        val command = (if (commands != null && commands.isArray) commands[0] else commands) ?: return failure(ApiError.missingField("commands"))
        val type = command.get("type")?.asText() ?: return failure(ApiError.missingField("type"))
        val route = routes["$path#$type"] ?: return failure(ApiError.unknownCommand(type))
        return answer(route, command, command.get("login")?.asText() ?: command.get("username")?.asText(), command.get("password")?.asText())
    }

    /** Runs [route] for [command] with the credentials given (read from the form or multipart parts). */
    fun answer(route: Route, command: JsonNode, login: String?, password: String?): String = try {
        val account = when {
            route.auth == Auth.None -> null
            route.auth == Auth.Required -> server.state.authenticate(login, password)
            // Optional: credentials that don't open an account are answered as none sent
            login == null -> null
            else -> try { server.state.authenticate(login, password) } catch (refused: ApiError) { null }
        }
        success(route.handler(CommandContext(server, command, account, System.currentTimeMillis())))
    } catch (error: ApiError) {
        failure(error)
    }

    private fun success(result: Any?): String {
        val node: ObjectNode = json.createObjectNode().put("status", "ok")
        when (result) {
            null, Unit -> Unit
            is Embedded -> result.fields.forEach { (key, value) -> node.set<JsonNode>(key, json.valueToTree(value)) }
            else -> node.set<JsonNode>("data", json.valueToTree(result))
        }
        return envelope(node)
    }

    private fun envelope(node: ObjectNode): String =
        json.writeValueAsString(json.createObjectNode().also { it.putArray("commands").add(node) })

    fun failure(error: ApiError): String =
        envelope(json.createObjectNode().put("status", "failed").put("error", error.code?.toString() ?: error.message))

    companion object {
        val json = ObjectMapper()

        fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

        private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("America/New_York"))

        /** The server's date form: New York local time, "yyyy-MM-dd HH:mm:ss". */
        fun date(millis: Long): String = dateFormat.format(Instant.ofEpochMilli(millis))
    }
}
