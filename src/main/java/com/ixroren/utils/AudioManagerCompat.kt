/*
 * Wraps an AudioManager, passing mode and speakerphone through as plain properties and choosing
 * between the request-based and the listener-based audio focus calls by API level. Abandoning uses
 * the native object or the listener that the request used, so both calls must be given the same
 * AudioFocusRequestCompat instance.
 */
package com.ixroren.utils

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

class AudioManagerCompat(val audioManager: AudioManager) {

    var mode: Int
        get() = audioManager.mode
        set(value) {
            audioManager.mode = value
        }

    var isSpeakerphoneOn: Boolean
        get() = audioManager.isSpeakerphoneOn
        set(value) {
            audioManager.isSpeakerphoneOn = value
        }

    /**
     * Writing true starts Bluetooth SCO and writing false stops it, instead of setting a flag;
     * reading returns the manager's isBluetoothScoOn.
     */
    var isBluetoothScoOn: Boolean
        get() = audioManager.isBluetoothScoOn
        set(value) {
            if (value) {
                audioManager.startBluetoothSco()
            } else if (!value) {
                audioManager.stopBluetoothSco()
            }
        }

    fun requestAudioFocus(audioFocusRequestCompat: AudioFocusRequestCompat): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(audioFocusRequestCompat.nativeImpl as AudioFocusRequest)
        } else {
            // Before API 26, focus is requested by listener, using the stream type derived from
            // the attributes.
            audioManager.requestAudioFocus(
                audioFocusRequestCompat.focusChangeListener,
                audioFocusRequestCompat.audioAttributes.legacyStreamType,
                audioFocusRequestCompat.focusGain,
            )
        }
    }

    fun abandonAudioFocus(audioFocusRequestCompat: AudioFocusRequestCompat): Int {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequestCompat.nativeImpl as AudioFocusRequest)
        } else {
            audioManager.abandonAudioFocus(audioFocusRequestCompat.focusChangeListener)
        }
    }
}
