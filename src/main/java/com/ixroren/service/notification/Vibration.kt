package com.ixroren.service.notification

import android.content.Context
import android.os.Vibrator

import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService

/**
 * An abstraction on top of Android's Vibrator API:
 *  - vibration pattern for channels and notifications
 *  - on/off API
 */
interface Vibration {

  fun start()
  fun stop()

  val vibrationPattern: LongArray

  companion object {

    operator fun invoke(
      context: Context,
      pattern: LongArray,
      repeat: Boolean
    ): Vibration {

      return object : Vibration {
        override val vibrationPattern: LongArray = pattern

        private val vibrator: Vibrator = context.getSystemService(SystemService.Vibrator)
        // 0 repeats the pattern from its start, -1 plays it once
        private val repeatCount = if (repeat) 0 else -1

        override fun start() {
          // With repeat set this vibrates until stop is called.
          vibrator.vibrate(pattern, repeatCount)
        }

        override fun stop() {
          // Cancels any vibration currently running on the device, not only this pattern.
          vibrator.cancel()
        }
      }
    }
  }
}
