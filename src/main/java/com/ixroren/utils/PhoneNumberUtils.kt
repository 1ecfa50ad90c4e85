package com.ixroren.utils

import android.content.Context
import android.support.annotation.VisibleForTesting

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

import java.util.Locale

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import org.slf4j.LoggerFactory

object PhoneNumberUtils {

    private val log = LoggerFactory.getLogger(PhoneNumberUtils::class.java)

    private const val androidPrefix = "7003"


    // cached upper-case ISO country code of the SIM, "US" if unknown
    private var currentSimCountryIso : String? = null
    @JvmStatic @VisibleForTesting fun setCurrentSimCountryISO(iso : String) {
        currentSimCountryIso = iso
    }

    fun getCurrentSimCountryISO(context: Context) : String {
        if (currentSimCountryIso != null)
            return currentSimCountryIso!!

        // The SIM country is read once and cached for the process; a missing service, a null ISO
        // or an empty string all fall back to "US".
        currentSimCountryIso = context.getSystemService(SystemService.TelephonyManager)
                ?.simCountryIso?.toUpperCase(Locale.US)?.takeIf { it.isNotEmpty() } or "US"
        return currentSimCountryIso!!
    }


    /**
     * Attempt to parse an unknown phone number with the google libphonenumber library.
     *
     * @param  Phone number string of unknown parseability.
     * @param  Context with access to Android's TelephonyManager service
     * @param  Whether to prefer an international or a domestic number
     * @return The number in E164 (or its national number if not international) if the one given
     *         could be parsed and is valid, else null
     */
    @JvmStatic fun getFormattedPhoneNumber(phone: String, context: Context, international: Boolean): String? {

        // First, sanitize the given phone for the parser
        val sPhone = sanitizeFromUserInput(phone, true)

        val locale = getCurrentSimCountryISO(context)

        // Then, let's try to parse it
        return try {
            val instance = PhoneNumberUtil.getInstance()
            log.debug("Trying to parse phone number {} with locale {}", sPhone, locale)
            // The SIM country is only the default region; a number starting with "+" is parsed by
            // its own country code instead.
            val numberProto: Phonenumber.PhoneNumber = instance.parse(sPhone, locale)
            // E164 is formatted before the validity check so the rejected number can be logged in
            // a uniform form.
            val e164Number: String = instance.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164)
            // Check if the parsed phone is valid
            if (!instance.isValidNumber(numberProto)) {
                log.debug("Phone number is not valid = $e164Number")
                return null
            }
            if (!international) {
                // The national significant number keeps a leading zero that belongs to it in this
                // string.
                instance.getNationalSignificantNumber(numberProto)
            } else
                e164Number
        } catch (instance: NumberParseException) {
            null
        }

    }


    /**
     * Converts an E164 phone number to the format used in JSON for the server:
     * "+1" numbers lose the '+', other '+' numbers get "011" instead of the '+'.
     * @param An international phone number in E164.
     * @return The number in the server's format.
     */
    // todo : remove
    @JvmStatic @Deprecated(message = "we need to avoid usage of this method, but full support of E164 is necessary")
    fun convertInternationalNumberForJSON(phone: String): String {

        return when {
            phone.startsWith("+1") -> phone.substring(1)
            phone.startsWith("+") -> "011" + phone.substring(1)
            else -> phone
        }
    }

    /**
     * Prepare a phone number for the server API with google libphonenumber.
     * See `getFormattedPhoneNumber`
     * for more details on the parsing library steps.
     *
     * @param  Phone number string of unknown parseability.
     * @param  Context with access to Android's TelephonyManager service
     * @return The parsed number in the server's format, or the sanitized input if it could not be parsed.
     */
    @JvmStatic fun preparePhoneNumberForServerAPI(phoneNumber: String, context: Context): String {

        // This version does not format the number (does not add parentheses or dash).
        val phoneNumberSimplifyed = sanitizeFromUserInput(phoneNumber, true)

        // This version is the parsed number in E164, or null.
        val formatedPhone = getFormattedPhoneNumber(phoneNumber, context, true)

        // When parsing fails, the sanitized input is sent as it is, with any "+" still in it.
        return if (formatedPhone != null) convertInternationalNumberForJSON(formatedPhone) else phoneNumberSimplifyed
    }

    /**
     * Strips all except digits (and plus, if keepPlus) from phone number
     */
    @JvmStatic @JvmOverloads fun sanitizeFromUserInput(phoneNumber: String?, keepPlus: Boolean = false): String {

        // With keepPlus, every "+" is kept wherever it appears, not only a leading one.
        val replaceRegex = if (keepPlus) "[^\\d+]" else "[^\\d]"
        return if (phoneNumber.isNullOrEmpty()) ""
        else phoneNumber.replace(replaceRegex.toRegex(), "")
    }


    /**
     * Sanitizes a phone number, with "+1" / "+" prefixes converted in the old server format.
     * @param A phone number.
     * @return An imperfect approximation of google libphonenumber's format.
     */
    // todo : remove
    @JvmStatic @Deprecated(message = "OLD VERSION THAT SHOULD BE DROPPED !  avoid usage of this method, we need to use E164 everywhere")
    fun preparePhoneNumber(phone: String): String {

        val phoneSanitized = sanitizeFromUserInput(phone, true)
        return when {
            // As in the old KekuApi.Phone2Number, the prefixes are converted on the sanitized copy.
            phoneSanitized.startsWith("+1") -> phoneSanitized.substring(1)
            phoneSanitized.startsWith("+") -> "011" + phoneSanitized.substring(1)
            else -> phoneSanitized
        }
    }


    /**
     * Is this number in international format?
     * @param a raw phone number, or phone number in any stored output by our tool functions
     * @return true if the number is to be dialed outside of the US
     *
     */
    @JvmStatic @Deprecated(message = "remove this method")
    fun isInternationalFormat(phoneNum: String): Boolean {
        // A number with no prefix counts as international once it has more than 10 digits, for
        // example "44207946000" with 11.
        return phoneNum.startsWith("011") || phoneNum.startsWith("+") || phoneNum.startsWith("00")
                || preparePhoneNumber(phoneNum).length > 10
    }

    /**
     * A number that is not seen as international comes back unchanged, even when it has a leading
     * zero.
     */
    @JvmStatic fun stripInternetionalPrefix(input: String): String {
        // TODO : check all boundary cases!!!
        if (!PhoneNumberUtils.isInternationalFormat(input))
            return input

        var res = input
        when {
            input.startsWith("011") -> res = input.substring(3)
            input.startsWith("+")   -> res = input.substring(1)
            input.startsWith("00")  -> res = input.substring(2)
        }
        // After dropping "011", "+" or "00", one more leading zero is removed, so "+044..." and
        // "0044..." both end up as "44...".
        if (res.startsWith("0"))
            return res.substring(1)
        return res
    }

    /**
     * How we prepare numbers for a SIP call.
     * Numbers starting with "8891" are returned unchanged.
     * Otherwise the number is parsed into E164: "+1" numbers lose the '+',
     * other numbers get "011" instead of the '+'.
     * Numbers that can't be parsed are only sanitized.
     *
     * @return An imperfect approximation of google libphonenumber's format.
     */
    @JvmStatic fun prepNumForSipCall(phone: String, context: Context): String {

        //check for android session ID first
        if (phone.startsWith("8891")) {
            return phone
        }

        // convert JSON E164 -> to ... ?
        val e164Num = getFormattedPhoneNumber(phone, context, true)

        return when {
            // Unparsable or invalid numbers are sent as digits only, with the plus removed.
            e164Num == null || e164Num.isEmpty() || !e164Num.startsWith("+") -> {

                log.debug("Incorrect phone number = {}", phone)

                sanitizeFromUserInput(phone)

            }
            // For a "+1" number only the plus is removed, for example "+15551234567" becomes
            // "15551234567"; for others the plus becomes "011", so "+442079460000" becomes
            // "011442079460000".
            e164Num.startsWith("+1") -> e164Num.substring(1)
            else -> "011" + e164Num.substring(1)
        }
    }

    @JvmStatic fun isValidPhone(phone: String): Boolean {
        return try {
            val instance = PhoneNumberUtil.getInstance()
            // Region "ZZ" means unknown, so only numbers with a leading "+" and a country code can
            // parse; others throw and give false.
            instance.isValidNumber(instance.parse(phone, "ZZ"))
        } catch (e: NumberParseException) {
            log.debug("NumberParseException - phone number is invalid, phone=$phone")
            false
        }
    }
}
