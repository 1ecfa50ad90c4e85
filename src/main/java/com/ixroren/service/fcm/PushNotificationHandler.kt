package com.ixroren.service.fcm

interface PushNotificationHandler {

	companion object {
		/**
		 * Chains handlers: next runs only when this one returns false, so the first handler to
		 * recognize a payload wins.
		 */
		fun PushNotificationHandler.fallbackTo(next: PushNotificationHandler): PushNotificationHandler {
			return object : PushNotificationHandler {

				override fun handlePush(rawPayload: String): Boolean {
					return if (!this@fallbackTo.handlePush(rawPayload)) {
						next.handlePush(rawPayload)
					} else true
				}
			}
		}
	}

	/**
	 * Handles incoming push notification
	 * @param rawPayload json push notification payload
	 * @return true if payload was successfully recognized and handled
	 */
	fun handlePush(rawPayload: String): Boolean
}
