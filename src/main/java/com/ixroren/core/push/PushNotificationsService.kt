package com.ixroren.core.push

import com.google.firebase.messaging.RemoteMessage

import io.reactivex.Observable

/**
 * Turns FCM messages into typed PushNotificationData and exposes them as a stream.
 */
interface PushNotificationsService {

    /**
     * Refresh push notifications token
     */
    fun refreshToken()

    /**
     * Stream of derived push notifications
     */
    val notifications: Observable<PushNotificationData>

    /**
     * Handles a received FCM message
     */
    fun handlePushNotification(message: RemoteMessage)

}
