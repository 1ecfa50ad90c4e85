/*
 * Routes formatting and validity checks on libphonenumber values through the library's singleton
 * utility, which is fetched on every access.
 */
@file:JvmName("PhoneNumberKt")

package com.ixroren.core.model.type

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

internal typealias PhoneNumberImpl = Phonenumber.PhoneNumber

internal val phoneNumberUtil: PhoneNumberUtil get() = PhoneNumberUtil.getInstance()

internal fun PhoneNumberImpl.format(format: PhoneNumberUtil.PhoneNumberFormat): String = phoneNumberUtil.format(this, format)

internal val PhoneNumberImpl.isValidNumber get(): Boolean = phoneNumberUtil.isValidNumber(this)
