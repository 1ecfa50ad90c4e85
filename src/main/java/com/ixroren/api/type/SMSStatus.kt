/*
 * Converts SMS delivery statuses between numeric codes, strings and the API's three-state
 * SMS.Status.
 */
package com.ixroren.api.type

import com.ixroren.api.struct.SMS

enum class SMSStatus {
  Pending,
  Delivered,
  DeliveryFailed,
  NotEnoughCredit;

  /**
   * Prints the numeric code, so Delivered prints "2", which fromString reads back.
   */
  override fun toString(): String = toInt().toString()

  fun toInt(): Int {
    return when (this) {
      Pending -> 0
      Delivered -> 2
      DeliveryFailed -> 99
      NotEnoughCredit -> 200
    }
  }

  fun toToApiSmsStatus(): SMS.Status = when (this) {
      Pending -> SMS.Status.pending
      Delivered -> SMS.Status.delivered
      DeliveryFailed, NotEnoughCredit -> SMS.Status.failed
  }

  companion object {
    @JvmStatic
    fun fromInt(raw: Int): SMSStatus {
      // Several codes fold together: 1 and 3 read as Pending and Delivered, and any unlisted code,
      // 99 included, reads as DeliveryFailed.
      return when (raw) {
        0 -> Pending
        1 -> Pending
        2 -> Delivered
        3 -> Delivered
        200 -> NotEnoughCredit
        else -> DeliveryFailed
      }
    }

    @JvmStatic
    fun fromString(raw: String) = fromInt(raw.toInt())
  }

}
