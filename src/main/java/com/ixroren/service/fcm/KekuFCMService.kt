/*
 * Receives Firebase Cloud Messaging messages, logs each one and hands it unchanged to the
 * application's pushNotificationsService.
 */
package com.ixroren.service.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixroren.KekuApplication
import com.ixroren.infra.createLogger

open class KekuFCMService : FirebaseMessagingService() {
    /**
     * Invoked from FCM Service provider
     */
    override fun onMessageReceived(message: RemoteMessage) {
        log.info("onMessageReceived(message = {})", message)
        KekuApplication.keku.pushNotificationsService.handlePushNotification(message)
    }

    companion object {
        /**
         * The logger lives in the companion object, so all instances share it.
         */
        private val log = createLogger(KekuFCMService::class.java)
    }
}
