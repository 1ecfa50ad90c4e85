/*
 * Extensions that copy a Vibration's pattern onto a notification builder or a system channel. Only
 * the pattern is used, so the Vibration's repeat setting does not carry over.
 */
@file:JvmName("VibrationKt")

package com.ixroren.service.notification

import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat

fun NotificationCompat.Builder.setVibration(vibration: Vibration): NotificationCompat.Builder {
  return setVibrate(vibration.vibrationPattern)
}

@RequiresApi(Build.VERSION_CODES.O)
fun android.app.NotificationChannel.setVibration(vibration: Vibration) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    // Vibration has to be enabled on the channel for the pattern to be played.
    enableVibration(true)
    vibrationPattern = vibration.vibrationPattern
  }
}
