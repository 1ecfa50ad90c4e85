/*
 * Adds a builder extension that applies a ringtone's sound, vibration and lights in one chained
 * call, relying on IncomingCallRingtone implementing all three.
 */
@file:JvmName("IncomingCallRingtoneKt")

package com.ixroren.ui.call

import android.support.v4.app.NotificationCompat
import com.ixroren.service.notification.setLights
import com.ixroren.service.notification.setSound
import com.ixroren.service.notification.setVibration

fun NotificationCompat.Builder.setRingtone(ringtone: IncomingCallRingtone) =
        setSound(ringtone)
                .setVibration(ringtone)
                .setLights(ringtone)
