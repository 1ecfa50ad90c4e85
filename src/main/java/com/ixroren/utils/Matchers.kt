package com.ixroren.utils

import android.util.Patterns

/**
 * Checks text against Android's built-in email and phone patterns; the whole string must match.
 */
object Matchers {
  fun isValidEmail(maybeEmail: String): Boolean =
    Patterns.EMAIL_ADDRESS.matcher(maybeEmail).matches()

  fun isValidPhoneNumber(maybePhoneNumber: String): Boolean =
    Patterns.PHONE.matcher(maybePhoneNumber).matches()

  /** True when either the string provided is a valid email OR it is a valid phone number. */
  fun isEmailOrPhoneNumber(text: String): Boolean = isValidEmail(text) || isValidPhoneNumber(text)
}
