/*
 * Wraps a libphonenumber value as the app's phone number type. Strings are parsed against the
 * current SIM country, and the number is shown as international or E.164 text, falling back to the
 * raw input when it is invalid. The E.164 form is what Jackson writes and what the bundle and
 * intent contracts store, and reading any of these back runs through parse again. Equality and
 * hashing defer to the wrapped number.
 */
package com.ixroren.core.model.type

import android.os.Bundle
import android.support.annotation.VisibleForTesting
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.ixroren.KekuApplication
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.PhoneNumberUtils
import com.ixroren.utils.Try
import com.ixroren.utils.codec.Conversion
import com.ixroren.utils.map

class PhoneNumber(private val impl: Phonenumber.PhoneNumber) {

    /**
     * The lazy delegates are transient, so cached text is not serialized and is rebuilt on first
     * access.
     */
    @delegate:Transient
    val prettyString: String by lazy { formatPhoneIfValid(PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) }

    /**
     * JsonValue makes Jackson write this string in place of the whole object, matching
     * parseFromServer as the JsonCreator.
     */
    @get:JsonValue
    @delegate:Transient
    val e164String: String by lazy { formatPhoneIfValid(PhoneNumberUtil.PhoneNumberFormat.E164) }

    /**
     * Built from the numeric calling code, so a number with code 44 gives CountryCode.raw("44"),
     * not an ISO region.
     */
    val countryCode: CountryCode get() = CountryCode.raw(impl.countryCode.toString())

    override fun hashCode(): Int = impl.hashCode()

    override fun equals(other: Any?): Boolean = other is PhoneNumber && impl == other.impl

    @Suppress("unused")
    val isValid get() = impl.isValidNumber

    @Suppress("unused")
    val isNotValid get() = !impl.isValidNumber

    override fun toString(): String = "PhoneNumber(${impl.rawInput}, isValid = $isValid)"

    /**
     * An invalid number keeps the text it was parsed from instead of being normalized.
     */
    private fun formatPhoneIfValid(phoneNumberFormat: PhoneNumberUtil.PhoneNumberFormat): String
            = if (impl.isValidNumber) impl.format(phoneNumberFormat) else impl.rawInput

    companion object {

        /**
         * Read again on each call, so the default region follows whatever SIM is present at parse
         * time.
         */
        private val currentLocale: String get() = PhoneNumberUtils.getCurrentSimCountryISO(KekuApplication.context)

        @JvmStatic
        fun parse(e164String: String): Try<PhoneNumber> =
                tryToParsePhoneNumber(e164String, currentLocale).map { number ->
                    PhoneNumber(number)
                }

        /**
         * Unlike parse, this returns the number directly, leaving a failed parse to however
         * Try.get handles it.
         */
        @JvmStatic
        @VisibleForTesting
        @JsonCreator
        fun parseFromServer(serverSidePhone: String): PhoneNumber
                = PhoneNumber(tryToParsePhoneNumber(serverSidePhone, currentLocale).get())

        /**
         * parseAndKeepRawInput throws on unparseable text, and Try captures that; text starting
         * with + ignores the region.
         */
        private fun tryToParsePhoneNumber(string:String, country:String):Try<PhoneNumberImpl> {
           return Try { phoneNumberUtil.parseAndKeepRawInput(string, country) }
        }

        /**
         * Only the E.164 string is stored, so after a round trip the raw input becomes that
         * string.
         */
        val bundleCodec = object: BundleCodec<PhoneNumber> {

            override fun writeBundle(value: PhoneNumber, bundle: Bundle) {
                bundle.putString("phoneNumber", value.e164String)
            }

            override fun readBundle(bundle: Bundle): PhoneNumber {
                return PhoneNumber.parse(bundle.getString("phoneNumber")!!).get()
            }
        }

        /**
         * On write, an empty string stands for null; on read, text that fails to parse gives null.
         */
        fun intentNullableDataContract(fieldName: String): IntentDataContract<PhoneNumber?> {
            return IntentDataContract.forString(fieldName).map(object : Conversion<String, PhoneNumber?> {
                override fun convert(from: String): PhoneNumber? = PhoneNumber.parse(from).orNull()

                override fun reverseConvert(to: PhoneNumber?): String = to?.e164String ?: ""
            })
        }

        fun intentDataContract(fieldName: String): IntentDataContract<PhoneNumber> {
            return IntentDataContract.forString(fieldName).map(object : Conversion<String, PhoneNumber> {
                override fun convert(from: String): PhoneNumber = PhoneNumber.parse(from).get()

                override fun reverseConvert(to: PhoneNumber): String = to.e164String
            })
        }
    }
}
