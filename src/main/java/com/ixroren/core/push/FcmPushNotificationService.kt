/*
 * Keeps the device's FCM token registered with the server and turns incoming FCM messages into
 * notification data. refreshToken compares the current Firebase token with the one stored in
 * settings and uploads it only when they differ. The stored token changes only after the server
 * reports success. handlePushNotification takes only messages from the configured sender, extracts
 * the payload field and passes it to V2PushNotificationsHandler along with the shared
 * notifications subject.
 */
package com.ixroren.core.push

import android.content.Context
import android.support.annotation.VisibleForTesting
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.ixroren.KekuApplication
import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.v2.user.SaveDeviceToken
import com.ixroren.api.type.PushProtocolVersion
import com.ixroren.api.type.TokenType
import com.ixroren.service.fcm.V2PushNotificationsHandler
import com.ixroren.settings.Settings
import com.ixroren.utils.concurrent.DirectExecutor
import com.ixroren.utils.concurrent.ListenableFuture
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executor
import org.Keku.R
import org.slf4j.Logger

class FcmPushNotificationService(
    private val androidContext: Context,
    private val settings: Settings,
    private val apiClient: KekuApiClient
) : PushNotificationsService {

    private val log: Logger = com.ixroren.infra.createLogger(this)

    /**
     * Read on first use through the Android context's resources, then compared against each
     * incoming message's sender.
     */
    private val gcmSenderId by lazy {
        androidContext.getString(R.string.gcm_defaultSenderId).toString()
    }

    /**
     * Handed to every V2PushNotificationsHandler this service creates, so subscribers here see
     * pushes from all messages.
     */
    override val notifications: PublishSubject<PushNotificationData> = PublishSubject.create()

    private fun saveDeviceTokenOnServer(token: String) {
        val executor: Executor = DirectExecutor
        apiClient.execute(SaveDeviceToken(TokenType.Android, token, PushProtocolVersion.v2))
                .addCallback(object : ListenableFuture.Callback<Unit> {
                    override fun onSuccess(result: Unit?) {
                        // A null result is logged as a failure and the token is not stored, so the
                        // next refreshToken call will send it again.
                        if (result is Unit) {
                            settings.devicePushToken = token
                            log.debug("Token saved on server")
                        } else {
                            log.error("Failed to save device token: ",
                                    NullPointerException("Non-null result expected, but result was null"))
                        }
                    }

                    override fun onFailure(error: Throwable) {
                        log.error("Failed to save device token: ", error)
                    }
                }, executor)
    }

    override fun refreshToken() {
        val token = FirebaseInstanceId.getInstance().token

        // Equal tokens match neither branch, so calling refreshToken repeatedly does not resend an
        // unchanged token.
        when {
            token == null -> log.debug("Push token was not yet received")
            settings.devicePushToken != token -> {
                log.debug("Push token changed! Sending new push token on server")
                saveDeviceTokenOnServer(token)
            }
        }
    }

    override fun handlePushNotification(message: RemoteMessage) {
        // Messages from any other sender are logged and dropped without reading their data.
        if (message.from == gcmSenderId) {
            val pushNotification = message.data["payload"]
            when (pushNotification) {
                null ->
                    log.error("Payload field is absend. Data keys: {}",
                            message.data.keys.joinToString(prefix = "[", postfix = "]", separator = ", "))
                else -> handlePushNotification(pushNotification)
            }
        } else {
            log.error("Unknown sender id = {}", message.from)
        }
    }

    /**
     * Accepts the raw payload string directly, so tests can call it without building a
     * RemoteMessage.
     */
    @VisibleForTesting
    fun handlePushNotification(pushNotification: String) {
        log.debug("fcm notification = {}", pushNotification)

        val notificationsCenter = KekuApplication.keku.notificationsCenter
        // A new handler is built for each push, using the application-wide notifications center
        // and this service's subject.
        val succeeded = V2PushNotificationsHandler(androidContext, notificationsCenter, notifications)
                .handlePush(pushNotification)

        // A false result from handlePush is only logged; nothing is retried or rethrown.
        if (!succeeded) {
            log.error("Can't handle push notification {}", pushNotification)
        }
    }
}
