/*
 * Turns a raw JSON push payload into a typed PushNotificationData and acts on it. The public
 * handlePush parses the payload through the companion Parser, logs any failure and returns whether
 * parsing succeeded, so it can sit in a fallbackTo chain. The private handlePush first shows a
 * notification or starts incoming-call handling, depending on the data's type. It then forwards
 * every parsed push to the observer.
 */
package com.ixroren.service.fcm

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import com.fasterxml.jackson.databind.JsonNode
import com.ixroren.KekuApplication
import com.ixroren.api.struct.SMS
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.core.push.IncomingCallStart
import com.ixroren.core.push.IncomingMessage
import com.ixroren.core.push.MissedCalls
import com.ixroren.core.push.PushNotificationData
import com.ixroren.core.push.PushNotificationType
import com.ixroren.core.push.Voicemail
import com.ixroren.infra.createLogger
import com.ixroren.infra.json.Json
import com.ixroren.service.calls.ActiveCallService
import com.ixroren.service.notification.NotificationsCenter
import com.ixroren.ui.messages.SMSDialogActivity
import com.ixroren.utils.Failure
import com.ixroren.utils.Success
import com.ixroren.utils.SystemService
import com.ixroren.utils.Try
import com.ixroren.utils.getSystemService
import com.ixroren.utils.minutes
import io.reactivex.Observer
import org.slf4j.Logger

/**
 * Process push notifications from v2 backend
 */
class V2PushNotificationsHandler(
	private val androidContext: Context,
	private val notificationsCenter: NotificationsCenter,
	private val observer: Observer<PushNotificationData>
) : PushNotificationHandler {

	private val log: Logger by lazy { createLogger(V2PushNotificationsHandler::class.java) }

	private fun handlePush(data: PushNotificationData) {
		when (data) {
			is IncomingCallStart -> handleIncomingCallPush(data.sessionId)
			is IncomingMessage -> {
				val msg = data
				val opponent = SMS.Opponent(msg.from, PhoneNumber.parse(msg.from).orNull())

				val currentActivity: Activity? = KekuApplication.currentActivity
				// The message notification is skipped only when the current activity is an
				// SMSDialogActivity whose opponent equals the sender built from msg.from.
				if (!(currentActivity is SMSDialogActivity && currentActivity.opponent == opponent)) {
					notificationsCenter.showIncomingMessageNotification(
						opponent,
						msg.body
					)
				}
			}
			is Voicemail -> notificationsCenter.showVoicemailNotification(data)
			is MissedCalls -> notificationsCenter.showMissedCallsNotification(data)
			// Other pushes (IncomingCall) only reach the observer below.
			else -> {}
		}

		// Observer errors are caught and logged, so a failing subscriber cannot make an already
		// handled push throw out of handlePush.
		try {
			observer.onNext(data)
		} catch (e: Exception) {
			log.error("Failed to send push to observer: ", e)
		}
	}

	private fun handleIncomingCallPush(sessionId: String) {
		// A partial wake lock tagged with the session id keeps the CPU running while
		// ActiveCallService and callsManager set up that session. The two-minute timeout releases
		// the lock without an explicit release call.
		androidContext.getSystemService(SystemService.PowerManager)
			.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK,
				sessionId
			).acquire(2.minutes.toMillis())
		ActiveCallService.wait(androidContext)
		KekuApplication.keku.callsManager.reinit(sessionId)
	}

	@Suppress("DeprecatedCallableAddReplaceWith")
	@Deprecated("Use 'com.ixroren.data.push.Parser")
	private companion object Parser {
		/**
		 * Parses push notification payload into specific type
		 * @param rawPayload json push notification payload
		 * @return parsed push notification data
		 */
		fun parse(rawPayload: String): Try<PushNotificationData> {
			// Any error becomes a Failure instead of being thrown. This covers malformed JSON, a
			// non-object payload, a missing field and an unknown type.
			return try {
				val f = Json.deserializeToTree(rawPayload)
				require(f.isObject) { "payload is not an object" }

				val type = f.get("type")
				val data = f.get("data")

				requireNotNull(type) { "payload does not have 'type' field defined" }
				requireNotNull(data) { "payload does not have 'data' field defined" }

				val pnType = f.get("type").parseGcmNotificationType()
				Try.success(f.get("data").parseGcmNotificationData(pnType))
			} catch (e: Throwable) {
				Try.failure(e)
			}
		}

		/**
		 * A non-text type node gives a null textValue. When fromJson returns null, requireNotNull
		 * throws IllegalArgumentException with the type in the message.
		 */
		private fun JsonNode.parseGcmNotificationType(): PushNotificationType {
			val type = textValue()
			return requireNotNull(PushNotificationType.fromJson(type)) {
				"payload type '$type' is unknown for application"
			}
		}

		private fun JsonNode.parseGcmNotificationData(
			pushNotificationType: PushNotificationType
		): PushNotificationData {
			// The registry maps the push type to its data class, and the data node is deserialised
			// into that class.
			val kc = PushNotificationData.Registry.implementingClass(pushNotificationType)
			return Json.deserializeTree(this, kc)
		}

	}

	/**
	 * Handles push notification with internal parsing
	 * @return true if payload was successfully recognized and handled
	 */
	override fun handlePush(rawPayload: String): Boolean {
		val result = parse(rawPayload)
		if (result is Success) {
			handlePush(result.value)
		} else if (result is Failure) {
			log.error("Failed to parse push notification payload: {}. Cause: ", rawPayload, result.failure)
		}
		// Returns false only for a parse Failure. A parsed push returns true even if the observer
		// threw.
		return result.isSuccess()
	}
}
