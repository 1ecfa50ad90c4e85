/*
 * Iterable cookie store that the jar reads, adds to, prunes and empties.
 */
package com.ixroren.infra.okhttp.cookies

import okhttp3.Cookie

interface CookieStash : Iterable<Cookie> {

    fun addAll(cookies: Collection<Cookie>)

    fun removeAll(cookies: Collection<Cookie>)

    fun clear()
}
