/*
 * Adapts a cookie stash to OkHttp's jar callbacks, storing cookies from responses and pruning
 * expired ones on each lookup.
 */
package com.ixroren.infra.okhttp.cookies

import okhttp3.Cookie
import okhttp3.HttpUrl

class CookieJarImpl(private val stash: CookieStash) : ClearableCookieJar {

    /**
     * The URL is ignored here; cookies are matched against a URL only when they are loaded.
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        stash.addAll(cookies)
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookiesToExpire = ArrayList<Cookie>()
        val result = ArrayList<Cookie>()

        for (cookie in stash) {
            if (isCookieExpired(cookie)) {
                cookiesToExpire.add(cookie)
            } else if (cookie.matches(url)) {
                result.add(cookie)
            }
        }
        // Expired cookies are dropped from the stash even when they do not match this URL.
        stash.removeAll(cookiesToExpire)

        return result
    }

    private fun isCookieExpired(cookie: Cookie): Boolean {
        return cookie.expiresAt() < System.currentTimeMillis()
    }

    override fun clear() {
        stash.clear()
    }
}
