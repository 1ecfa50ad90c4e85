/*
 * Wraps a playable sound that pairs a Uri with audio attributes and can be started and stopped.
 * The companion's invoke overloads form a chain: the channel and raw-resource variants resolve a
 * Uri and attributes, then pass them to the Uri variant. The Uri variant builds a Ringtone once
 * through getRingtone and keeps it for every start and stop. RINGTONE and VOICE_CALL are shared
 * preset attributes, built on first access.
 */
package com.ixroren.service.notification

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.annotation.RawRes
import android.support.v4.media.AudioAttributesCompat

import com.ixroren.utils.SystemService
import com.ixroren.utils.getResourceUri
import com.ixroren.utils.getSystemService

/**
 * An abstraction on top of high-level Android's APIs related to audio:
 *  - sound + audio attributes for channels and notifications
 *  - RingtoneManager, NotificationManager, AudioManager
 *  - on/off API
 */
interface Sound {

  companion object {

    /**
     * The legacy STREAM_RING type matters for older Ringtone playback and for NotificationCompat's
     * sound, because both accept only a stream type.
     */
    val RINGTONE: AudioAttributesCompat by lazy {
      AudioAttributesCompat
          .Builder()
          .setUsage(AudioAttributesCompat.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
          .setLegacyStreamType(AudioManager.STREAM_RING)
          .build()
    }

    /**
     * FLAG_AUDIBILITY_ENFORCED asks the system to keep this audio audible.
     */
    val VOICE_CALL: AudioAttributesCompat by lazy {
      AudioAttributesCompat.Builder()
          .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
          .setUsage(AudioAttributesCompat.USAGE_VOICE_COMMUNICATION)
          .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
          .setFlags(AudioAttributesCompat.FLAG_AUDIBILITY_ENFORCED)
          .build()
    }

    /**
     * On Android 8+ the sound and audio attributes are taken from the system channel,
     * otherwise from the channel's own sound with the default ringtone as fallback.
     */
    operator fun invoke(context: Context, notificationChannel: NotificationChannel): Sound {
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelImpl = context.getSystemService(SystemService.NotificationManager)
            .getNotificationChannel(notificationChannel.id)
        // The system channel's Uri and attributes are used as they are, so changes the user made
        // to the channel in system settings are what plays.
        Sound(context, channelImpl.sound, AudioAttributesCompat.wrap(channelImpl.audioAttributes)!!)
      } else {
        // The default-ringtone fallback plays with the RINGTONE attributes, which means the ring
        // stream.
        notificationChannel.sound(context) ?: Sound(
            context,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            RINGTONE
        )
      }
    }

    operator fun invoke(
      context: Context,
      @RawRes resId: Int,
      attributes: AudioAttributesCompat
    ): Sound {

      // The raw resource is turned into a Uri so that it goes through the same Ringtone path as
      // system sounds.
      val audioFile = context.getResourceUri(resId)
      return Sound(context, audioFile, attributes)
    }

    operator fun invoke(
      context: Context,
      uri: Uri,
      attributes: AudioAttributesCompat
    ): Sound {

      return object : Sound {

        private val audioManager: AudioManager = context.getSystemService(SystemService.AudioManager)

        override val audioAttributes: AudioAttributesCompat = attributes

        override val soundUri = uri

        /**
         * The Ringtone is created once per Sound, so repeated start and stop calls act on the same
         * player.
         */
        private val ringtone = getRingtone(
            context,
            uri,
            attributes
        )

        override fun start() {
          // This resets the device-wide audio mode to normal before playing. It affects global
          // audio state, not only this ringtone.
          audioManager.mode = AudioManager.MODE_NORMAL
          ringtone.play()
        }

        override fun stop() {
          // stop() may be called more than once, so only stop a ringtone that is playing
          if (ringtone.isPlaying) {
            ringtone.stop()
          }
        }
      }
    }

    private fun getRingtone(
      context: Context,
      sound: Uri,
      audioAttributesCompat: AudioAttributesCompat
    ): Ringtone {

      return RingtoneManager.getRingtone(context, sound)
          .apply {

            // Ringtone accepts AudioAttributes only from Lollipop onward. Older versions take just
            // the legacy stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              audioAttributes = audioAttributesCompat.unwrap() as AudioAttributes
            } else {
              this.streamType = audioAttributesCompat.legacyStreamType
            }
            // Looping can only be set from Android 9. On older versions the ringtone plays once
            // per start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              this.isLooping = true
            }
          }
    }
  }

  fun start()
  fun stop()

  val audioAttributes: AudioAttributesCompat

  val soundUri: Uri
}
