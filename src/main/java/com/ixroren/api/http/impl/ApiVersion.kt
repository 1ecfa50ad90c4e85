package com.ixroren.api.http.impl

import com.ixroren.KekuApplication
import com.ixroren.settings.Settings
import java.net.URI

/**
 * The server API generations. jsonName is sent as "apiversion" with the form requests; each base
 * address ends with a slash so the controllers' relative paths resolve below it.
 */
enum class ApiVersion(val jsonName: String, private val defaultBaseUri: String) {
    /**
     * Each base address ends with a slash, so the controllers' relative paths resolve below it.
     */
    v1("1", "https://www.voip-api.example/_api/json/"),
    v2("2", "https://www.service.example/_api2/json/"),
    /**
     * Sends the same "2" apiversion as v2; only the base address differs, as it lacks the trailing
     * "json/" segment.
     */
    v2_nojson("2", "https://www.service.example/_api2/"),
    v2rest("2.5", "https://www.service.example/_api2/rest/");

    /**
     * Read on every use, so a change of Settings.serverAddress applies to the next request.
     */
    val baseUri: URI
        get() = URI.create(onConfiguredServer(defaultBaseUri))
}

/**
 * Moves [address] onto the server named by Settings.serverAddress (its scheme, host and port; a
 * ws/wss address gets ws/wss), keeping the path and query. Unchanged while the setting is null.
 */
fun onConfiguredServer(address: String): String {
    val server = Settings(KekuApplication.context).serverAddress ?: return address
    val uri = URI.create(address)
    // The raw path starts with a slash, so resolve replaces any path of the server address, and
    // the raw forms keep escapes as they are.
    val moved = URI.create(server).resolve(uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")).toString()
    // The scheme comes first in the string, so "https" becomes "wss" and "http" becomes "ws".
    return if (uri.scheme.startsWith("ws")) moved.replaceFirst("http", "ws") else moved
}
