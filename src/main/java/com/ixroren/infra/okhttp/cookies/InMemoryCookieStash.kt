/*
 * Holds cookies only in a concurrent set, so they are lost once the stash is discarded.
 */
package com.ixroren.infra.okhttp.cookies

import com.ixroren.utils.Collections.map

import java.util.concurrent.CopyOnWriteArraySet

import okhttp3.Cookie

class InMemoryCookieStash : CookieStash {

    private val cookies = CopyOnWriteArraySet<IdentifiableCookie>()

    override fun addAll(cookies: Collection<Cookie>) {
        for (cookie in IdentifiableCookie.decorateAll(cookies)) {
            // Removing before adding replaces an equal cookie; a plain add would keep the stale
            // one.
            this.cookies.remove(cookie)
            this.cookies.add(cookie)
        }
    }

    override fun clear() {
        cookies.clear()
    }

    override fun removeAll(cookies: Collection<Cookie>) {
        this.cookies.removeAll(IdentifiableCookie.decorateAll(cookies))
    }

    override fun iterator(): Iterator<Cookie> {
        return cookies.iterator().map { it.cookie }
    }
}
