package com.ixroren.api.http.impl

import com.ixroren.api.http.impl.ApiVersion.*
import java.net.URI

/**
 * Each constant pairs an API version with a path; the same path can appear under several versions,
 * as user does.
 */
enum class Controller(val apiVersion: ApiVersion, private val path: String) {

    user(v1, "user"),
    rates(v1, "rates"),
    sybaseMt(v1, "sybase/mt"),
    sms(v1, "sybase/sms"),
    contact(v1, "user/contact"),
    login(v1, "login"),
    smartdial(v2, "smartdial"),
    utils(v1, "na/utils"),
    user_v2(v2, "user"),
    settings(v2, "settings"),
    messages(v2, "messages"),
    calls(v2, "calls"),
    virtualNumbers(v2, "virtual_numbers"),
    greetings(v2_nojson, "greetings/upload"),
    user_v2rest(v2rest, "user")
    ;

    /**
     * Resolved on each read against the version's base URI (which follows the server address
     * setting), so a path with a leading slash would drop any path part of that base.
     */
    val uri: URI get() = apiVersion.baseUri.resolve(path)

}
