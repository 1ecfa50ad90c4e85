/*
 * Gives cookies an identity by name, domain, path and flags so that stashes can replace an older
 * cookie with a newer one of the same identity, plus helpers that unwrap it for the mapper.
 */
package com.ixroren.infra.okhttp.cookies

import com.ixroren.service.db.mapper.CookieMapper

import okhttp3.Cookie

/** Wraps a cookie so that cookies with the same name, domain, path, secure and host-only flags are treated as equal. */
class IdentifiableCookie(val cookie: Cookie) {

    override fun equals(other: Any?): Boolean {
        if (other !is IdentifiableCookie) return false
        return other.cookie.name() == cookie.name() && other.cookie.domain() == cookie.domain() &&
                other.cookie.path() == cookie.path() && other.cookie.secure() == cookie.secure() &&
                other.cookie.hostOnly() == cookie.hostOnly()
    }

    override fun hashCode(): Int {
        // Mixes the same five fields that equals compares, so equal wrappers hash alike; each flag
        // adds 1 when it is false. Value and expiry are left out, so a refreshed cookie matches
        // the one it replaces.
        return 31 * (31 * (31 * (31 * (527 + cookie.name().hashCode()) + cookie.domain()
            .hashCode()) + cookie.path()
            .hashCode()) + if (!cookie.secure()) 1 else 0) + if (!cookie.hostOnly()) 1 else 0
    }

    companion object {

        fun decorateAll(cookies: Collection<Cookie>): List<IdentifiableCookie> {
            return cookies.map { IdentifiableCookie(it) }
        }
    }
}

val IdentifiableCookie.isPersistent: Boolean get() = cookie.persistent()

fun CookieMapper.removeCookie(cookie: IdentifiableCookie) = removeCookie(cookie.cookie)

fun CookieMapper.addCookie(cookie: IdentifiableCookie) = addCookie(cookie.cookie)
