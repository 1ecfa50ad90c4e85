/*
 * Declares storage for okhttp3 Cookie objects: add, remove, list all, clear.
 */
package com.ixroren.service.db.mapper

import okhttp3.Cookie

interface CookieMapper {
    fun addCookie(cookie: Cookie)
    fun removeCookie(cookie: Cookie)
    fun getAllCookies(): List<Cookie>
    fun clear()
}
