/*
 * Cookie jar contract extended with a way to drop every stored cookie.
 */
package com.ixroren.infra.okhttp.cookies

interface ClearableCookieJar : okhttp3.CookieJar {

    fun clear()
}
