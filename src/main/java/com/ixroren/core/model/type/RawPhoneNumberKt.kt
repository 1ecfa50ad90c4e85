/*
 * Wraps text as RawPhoneNumber; the checked variant trims it first and accepts only digits after
 * an optional leading plus.
 */
@file:JvmName("RawPhoneNumberKt")

package com.ixroren.core.model.type

fun String.isLikePhoneNumber(): Boolean {
    // "+123" passes and "12-3" fails; a bare "+" also passes, because all is true on no
    // characters.
    return removePrefix("+").all { it.isDigit() }
}


fun String.toRawPhoneNumber(): RawPhoneNumber = RawPhoneNumber(this)

fun String.toRawPhoneNumberOrNull(): RawPhoneNumber? {
    val s = trim()
    return if (s.isNotEmpty() && s.isLikePhoneNumber()) RawPhoneNumber(s) else null
}
