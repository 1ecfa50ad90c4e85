/*
 * Extensions that apply a Sound to a notification builder or to a system notification channel.
 * Each uses the attribute form its API accepts: the legacy stream type for builders and full
 * AudioAttributes for channels.
 */
@file:JvmName("SoundKt")

package com.ixroren.service.notification

import android.media.AudioAttributes
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat

fun NotificationCompat.Builder.setSound(sound: Sound): NotificationCompat.Builder {
  val toReturn = setSound(
      sound.soundUri,
      sound.audioAttributes.legacyStreamType
  )
  return toReturn
}

@RequiresApi(Build.VERSION_CODES.O)
fun android.app.NotificationChannel.setSound(sound: Sound) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    setSound(
        sound.soundUri,
        sound.audioAttributes.unwrap() as AudioAttributes
    )
  }
}
