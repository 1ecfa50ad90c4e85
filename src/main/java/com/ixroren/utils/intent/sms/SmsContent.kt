/*
 * Holds the recipient numbers and message text for one SMS.
 */
package com.ixroren.utils.intent.sms

data class SmsContent(val recipients: Collection<String>, val body: String)
