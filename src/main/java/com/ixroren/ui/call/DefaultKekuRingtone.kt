/*
 * Builds the incoming-call ringtone from a sound, a vibration and a lights colour, and delegates
 * their three interfaces to those objects.
 */
package com.ixroren.ui.call

import android.content.Context

import com.ixroren.service.notification.Lights
import com.ixroren.service.notification.Sound
import com.ixroren.service.notification.Vibration

import org.Keku.R

class DefaultKekuRingtone private constructor(
        private val sound: Sound,
        private val vibration: Vibration,
        private val lights: Lights) : Sound by sound, Vibration by vibration, Lights by lights {

    /**
     * The primary constructor is private, so every instance is built from a Context with the fixed
     * ringtone, pattern and colour below.
     */
    constructor(context: Context) : this(
            Sound.invoke(context, ringtoneRes, Sound.RINGTONE),
            Vibration.invoke(context, DefaultKekuRingtone.vibrationPattern, true),
            Lights.invoke(context, lightsColor)
    )

    companion object {
        const val ringtoneRes = R.raw.ringtone_chopin
        val vibrationPattern = longArrayOf(0, 1000, 1000)
        const val lightsColor = R.color.material_pink
    }

    /**
     * Sound and vibration both have to be listed here, because the class must override start and
     * stop; lights are not touched by either call.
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
