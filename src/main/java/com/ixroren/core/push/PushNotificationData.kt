/*
 * Sealed base for all push payloads; its companion maps each notification type to the payload
 * class to deserialize into.
 */
package com.ixroren.core.push

import kotlin.reflect.KClass

sealed class PushNotificationData {

    companion object Registry {
        /**
         * The when has no else branch, so a new PushNotificationType value without a branch here
         * fails to compile.
         */
        fun implementingClass(pushNotificationType: PushNotificationType): KClass<out PushNotificationData> {
            return when (pushNotificationType) {
                PushNotificationType.IncomingCall -> IncomingCall::class
                PushNotificationType.IncomingMessage -> IncomingMessage::class
                PushNotificationType.IncomingCallStart -> IncomingCallStart::class
                PushNotificationType.Voicemail -> Voicemail::class
                PushNotificationType.MissedCalls -> MissedCalls::class
            }
        }
    }
}
