/*
 * Sends phone verification requests by SMS or by call, and both share one cooldown timer. While
 * the timer runs, either request returns at once. Otherwise it restarts the timer, sets the type
 * and sends the request through the app's API client. Call requests carry the routes used so far,
 * and each call response's route is added to that set on the GUI thread.
 */
package com.ixroren.ui.signup.model

import com.ixroren.KekuApplication
import com.ixroren.api.http.request.v2.user.VerifyPhoneNumber
import com.ixroren.api.http.withCredentials
import com.ixroren.api.type.LanguageTag
import com.ixroren.core.Credentials
import com.ixroren.ui.utils.RxElapsedTimer
import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.Futures.cancelledFuture
import com.ixroren.utils.Futures.completedFuture
import com.ixroren.utils.second
import com.ixroren.utils.seconds
import com.ixroren.utils.weakRef
import java.util.Locale
import kotlin.Unit

class VerifyPhoneNumberViewModelImpl : VerifyPhoneNumberViewModel {
    override var phoneNumber: String = ""
    override val verificationType: RxVar<VerificationType> = RxVar(VerificationType.SMS)
    /**
     * Cooldown of 59 seconds, ticking each second, and both request methods check it.
     */
    override val smsCooldownTimer = RxElapsedTimer(59.seconds, 1.second)

    /**
     * Route ids from earlier call responses, sent with each new call request.
     */
    private var callRoutesUsed: MutableSet<Long> = mutableSetOf()

    override fun requestPhoneCallVerification(locale: Locale, credentials: Credentials?) =
        if (smsCooldownTimer.isRunning.value) {
            completedFuture(Unit)
        } else {
            smsCooldownTimer.start()

            verificationType.value = VerificationType.CALL

            val request = VerifyPhoneNumber.ViaPhoneCall(
                phoneNumber = phoneNumber,
                routesUsed = callRoutesUsed,
                locale = LanguageTag(locale)
            ).withCredentials(credentials)

            val viewModelRef = this.weakRef()

            KekuApplication.keku.apiClient.execute(request)
                .mapAsync(guiThreadExecutor) { response ->
                    val viewModel = viewModelRef.get()

                    // A null reference ends the chain with a cancelled future and records no
                    // route.
                    if (viewModel == null) cancelledFuture() else {
                        // add the call route to those that were already used to verify
                        // this phone number
                        viewModel.callRoutesUsed.add(response.routeUsed)
                        completedFuture(Unit)
                    }
                }
        }

    override fun requestSmsVerification(locale: Locale, credentials: Credentials?) =
        if (smsCooldownTimer.isRunning.value) {
            completedFuture(Unit)
        } else {
            smsCooldownTimer.start()

            verificationType.value = VerificationType.SMS

            KekuApplication.keku.apiClient.execute(
                VerifyPhoneNumber.ViaSms(
                    phoneNumber = phoneNumber,
                    locale = LanguageTag(locale)
                ).withCredentials(credentials)
            )
        }
}
