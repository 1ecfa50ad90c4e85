/*
 * Maps server error replies to one enum, looked up either by numeric code or by message text.
 * Entries built with the one-argument constructor carry only a message. Several entries share the
 * message "failed", so a message lookup returns the first declared match,
 * AlreadyRegisteredPhoneNumber. When a message or REST-error lookup finds no match, the miss is
 * logged and the result is UnknownInternalError instead of an exception.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.ixroren.api.http.impl.Api2RestResponse
import com.ixroren.utils.or
import org.slf4j.Logger

enum class KekuError (val code: Int, val message: String) {
    WrongLoginPassword(615, "wrong login or password"),
    AccountIsBlocked(1001, "account is blocked"),
    SmsSendError("send_error"),
    InvalidPhoneNumber(701, "not-registered-phone-number"),
    NotVerifiedCallerId("callerid-not-verified"),
    NotRegisteredCallerId("callerid-not-registered"),
    IncorrectCallerId(667, "incorrect-callerid"),
    AlreadyRegisteredPhoneNumber(705, "failed"),
    WrongActivationCode(710, "wrong-activation-code"),
    ActivationCodeInvalidated(712, "failed"),
    UnknownInternalError(799, "failed"),
    AlreadyRegisteredAccount("Wrong/Incorrect Account"),
    InvalidEmail("Invalid email address"),
    BadPhoneNumber("bad phone number"),
    BarredPhoneNumber("number is a barred"),
    VerificationRateLimited(702, "failed"),
    ResourceNotReady(603, "resource not found"),
    ResourceUnavailable(602, "resource unavailable"),
    LowBalance("low_balance");

    // Errors known only by message get a code that never matches a numeric lookup
    private constructor (message: String) : this (Int.MIN_VALUE, message)

    override fun toString(): String = "$name($code, $message)"

    companion object {

        private val log: Logger by lazy { com.ixroren.infra.createLogger(KekuError::class.java) }

        @JvmStatic
        fun fromMessage(message: String): KekuError? {
            // Declared nullable but never returns null: an unknown message is logged and mapped to
            // UnknownInternalError.
            return findByMessage(message) ?: run {
                log.error("Error '$message' is unknown! Handling as internal error")
                UnknownInternalError
            }
        }

        @JvmStatic
        fun fromNumericCode(code: Int): KekuError = findByNumericCode(code).or(UnknownInternalError)

        private fun findByNumericCode(code: Int): KekuError? = values().firstOrNull { it.code == code }

        private fun findByMessage(message: String): KekuError? = values().firstOrNull { it.message == message }

        @JsonCreator
        @JvmStatic
        fun fromAnyCode(code: String): KekuError? {
            return try {
                // A numeric string that matches no code still goes to fromMessage, so "999" is
                // logged and becomes UnknownInternalError. Non-numeric text such as "low_balance"
                // throws NumberFormatException, is then matched by message, and gives LowBalance.
                findByNumericCode(code.toInt()) ?: fromMessage(code)
            } catch (e: NumberFormatException) {
                fromMessage(code)
            }
        }

        @JvmStatic
        fun fromApi2RestError(error: Api2RestResponse.Error): KekuError {
            // The code is tried before the message, so an error with code 615 becomes
            // WrongLoginPassword whatever its text, and the error is logged only when both lookups
            // miss.
            return findByNumericCode(error.code)
                    ?: findByMessage(error.message)
                    ?: run {
                        log.error("Error '$error' is unknown! Handling as internal error")
                        UnknownInternalError
                    }
        }
    }
}
