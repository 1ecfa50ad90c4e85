/*
 * Factory that chooses between a cookie jar that forgets its cookies and one backed by the
 * database mapper.
 */
package com.ixroren.infra.okhttp.cookies

import com.ixroren.service.db.mapper.CookieMapper

object CookieJar {

    fun inMemory(): ClearableCookieJar {
        return CookieJarImpl(InMemoryCookieStash())
    }

    fun persistent(mapper: CookieMapper): ClearableCookieJar {
        return CookieJarImpl(DatabaseCookieStash(mapper))
    }
}
