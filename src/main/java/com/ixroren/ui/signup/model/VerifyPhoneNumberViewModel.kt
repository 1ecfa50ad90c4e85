/*
 * Contract for the phone verification step. It holds the number to verify, exposes the current
 * verification type and an SMS cooldown timer, and requests verification by SMS or call as
 * futures.
 */
package com.ixroren.ui.signup.model

import com.ixroren.core.Credentials
import com.ixroren.ui.utils.RxElapsedTimer
import com.ixroren.utils.RxVal
import com.ixroren.utils.concurrent.ListenableFuture
import java.util.Locale
import kotlin.Unit

interface VerifyPhoneNumberViewModel {

    var phoneNumber: String

    val verificationType: RxVal<VerificationType>

    val smsCooldownTimer: RxElapsedTimer

    fun requestSmsVerification(locale: Locale, credentials: Credentials? = null): ListenableFuture<Unit>

    fun requestPhoneCallVerification(
        locale: Locale,
        credentials: Credentials? = null
    ): ListenableFuture<Unit>

    companion object {
        // Calling VerifyPhoneNumberViewModel() builds the default implementation.
        operator fun invoke(): VerifyPhoneNumberViewModel = VerifyPhoneNumberViewModelImpl()
    }
}
