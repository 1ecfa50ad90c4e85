/*
 * Declares the notification channels with their name, description, group, importance, badge flag
 * and optional light, vibration and sound factories, and registers them with the platform. setup
 * first deletes every registered channel and then creates one channel per entry, so each run
 * rebuilds the whole set. Deleting a channel group also deletes its channels, so
 * NotificationGroup.setup belongs before this setup. Below Android O setup does nothing and
 * returns null. newNotificationBuilder ties a compat builder to an entry's channel id.
 */
package com.ixroren.service.notification

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.annotation.StringRes
import android.support.v4.app.NotificationCompat
import com.ixroren.ui.call.DefaultKekuRingtone
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService
import org.Keku.R

enum class NotificationChannel(
        @StringRes
        val channelName: Int,
        @StringRes
        val description: Int,
        val group: NotificationGroup,
        val importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
        val canShowBadge: Boolean = false,
        val lights: (context: Context) -> Lights? = { null },
        val vibration: (context: Context) -> Vibration? = { null },
        val sound: (context: Context) -> Sound? = { null }
) {
    // One constructor reference serves as the lights, vibration and sound factory, so each setting
    // builds its own DefaultKekuRingtone from the Context.
    IncomingCallNotification(
            R.string.incoming_call,
            R.string.empty_string,
            NotificationGroup.Calls,
            NotificationManager.IMPORTANCE_HIGH,
            lights = ::DefaultKekuRingtone,
            vibration = ::DefaultKekuRingtone,
            sound = ::DefaultKekuRingtone
    ),

    CallInProgress(
            R.string.current_call_notifications,
            R.string.empty_string,
            NotificationGroup.Calls,
            NotificationManager.IMPORTANCE_LOW
    ),

    MissedCallNotifications(
            R.string.missed_call_notifications,
            R.string.empty_string,
            NotificationGroup.Calls,
            canShowBadge = true
    ),

    MessagesNotifications(
            R.string.messaging_notifications,
            R.string.empty_string,
            NotificationGroup.Messages,
            NotificationManager.IMPORTANCE_HIGH,
            true
    )
    // In MessagesNotifications the positional true, which follows importance, is canShowBadge.
    ;

    // The id comes from the constant name, so renaming a constant changes its channel id. The
    // delete-all step in setup keeps the old id from lingering.
    val id = "Channel[$name]"

    companion object {

        @TargetApi(Build.VERSION_CODES.O)
        fun setup(context: Context) =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager = context.getSystemService(SystemService.NotificationManager)

                    //delete all existing channels
                    notificationManager.notificationChannels.forEach {
                        // This also removes channels whose ids are no longer declared by any
                        // entry.
                        notificationManager.deleteNotificationChannel(it.id)
                    }

                    NotificationChannel.values()
                            .map { channel ->
                                android.app.NotificationChannel(channel.id, context.getString(channel.channelName), channel.importance)
                                        .apply {
                                            description = context.getString(channel.description)
                                            // This matches NotificationGroup.id, so it links the
                                            // channel to a group that setup on that enum
                                            // registered.
                                            group = channel.group.id
                                            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                                            setShowBadge(channel.canShowBadge)

                                            // setLights resolves to the extension in this package,
                                            // which enables lights and copies the color.
                                            channel.lights.invoke(context)?.let { setLights(it) }
                                            channel.vibration.invoke(context)?.let { setVibration(it) }
                                            channel.sound.invoke(context)?.let { setSound(it) }
                                        }
                            }.let(notificationManager::createNotificationChannels)
                }
                else {
                    // Channels only exist from O on, so older versions yield null.
                    null
                }

    }
}

/**
 * NotificationCompat ignores the channel id on versions below O.
 */
fun NotificationChannel.newNotificationBuilder(context: Context) =
        NotificationCompat.Builder(context, id)
