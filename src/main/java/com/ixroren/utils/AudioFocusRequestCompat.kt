/*
 * Holds the parameters of an audio focus request and, on API 26 or newer, lazily builds the
 * platform AudioFocusRequest from them.
 */
package com.ixroren.utils

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.support.v4.media.AudioAttributesCompat

class AudioFocusRequestCompat(
    val focusGain: Int,
    val audioAttributes: AudioAttributesCompat,
    val focusChangeListener: AudioManager.OnAudioFocusChangeListener,
) {
    // An AudioFocusRequest on API 26+, null on older versions
    internal val nativeImpl: Any? by lazy {
        // Built once on first access; the compat attributes are unwrapped to the platform
        // AudioAttributes that the builder needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(focusGain)
                .setAudioAttributes((audioAttributes.unwrap() as AudioAttributes))
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build()
        } else {
            null
        }
    }
}
