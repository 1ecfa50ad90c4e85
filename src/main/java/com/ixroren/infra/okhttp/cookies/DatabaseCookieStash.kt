/*
 * Keeps cookies in an in-memory set mirrored to the database, loading stored cookies once at
 * construction and writing persistent ones through on each change.
 */
package com.ixroren.infra.okhttp.cookies

import com.ixroren.infra.logger
import com.ixroren.service.db.mapper.CookieMapper
import com.ixroren.utils.Collections.map

import java.util.concurrent.CopyOnWriteArraySet

import okhttp3.Cookie

class DatabaseCookieStash(private val mapper: CookieMapper) : CookieStash {

    private val log by logger()

    private val cookies = CopyOnWriteArraySet<IdentifiableCookie>()

    init {
        log.debug("Restoring cookies from database...")
        val allCookies = IdentifiableCookie.decorateAll(mapper.getAllCookies())
        log.debug("Loaded {} cookies", allCookies.size)
        cookies.addAll(allCookies)
    }

    override fun addAll(cookies: Collection<Cookie>) {
        for (cookie in IdentifiableCookie.decorateAll(cookies)) {
            // The set keeps an existing equal element on add, so the old cookie is removed first
            // to let the newer value and expiry replace it, and its database row is deleted as
            // well.
            this.cookies.remove(cookie)
            mapper.removeCookie(cookie)
            this.cookies.add(cookie)
            // Session cookies live only in memory, though any persistent version they replace has
            // already been deleted from the database.
            if (cookie.isPersistent) {
                mapper.addCookie(cookie)
            }
        }
    }

    override fun clear() {
        cookies.clear()
        mapper.clear()
    }

    override fun removeAll(cookies: Collection<Cookie>) {
        this.cookies.removeAll(IdentifiableCookie.decorateAll(cookies))
        cookies.forEach(mapper::removeCookie)
    }

    override fun iterator(): Iterator<Cookie> {
        return cookies.iterator().map { it.cookie }
    }
}
