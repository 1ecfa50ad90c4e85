/*
 * Bundles the incoming-call sound, a vibration and pink lights into one object that implements all
 * three interfaces by delegation. It can therefore be passed wherever any one of them is expected.
 */
package com.ixroren.ui.call

import android.content.Context
import android.net.Uri
import android.support.v4.media.AudioAttributesCompat
import com.ixroren.service.notification.Lights
import com.ixroren.service.notification.NotificationChannel
import com.ixroren.service.notification.Sound
import com.ixroren.service.notification.Vibration
import org.Keku.R

class IncomingCallRingtone private constructor(private val sound: Sound, private val vibration: Vibration, private val lights: Lights) : Sound by sound, Vibration by vibration, Lights by lights {

    /**
     * Sound plays on the incoming-call notification channel, and the vibration uses the
     * DefaultKekuRingtone pattern.
     */
    constructor(context: Context) : this(
            Sound(context, NotificationChannel.IncomingCallNotification),
            Vibration(context, DefaultKekuRingtone.vibrationPattern, true),
            Lights(context, R.color.material_pink))

    /**
     * start and stop drive only the sound and the vibration; the lights are not touched here.
     */
    override fun start() {
        sound.start()
        vibration.start()
    }

    override fun stop() {
        sound.stop()
        vibration.stop()
    }

}
