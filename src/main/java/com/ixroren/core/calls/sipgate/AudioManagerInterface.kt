/*
 * Drives the platform AudioManager through a compat wrapper for one call. The output sink sets
 * Bluetooth SCO, speakerphone and the audio mode, while inCall sets the mode and swaps audio focus
 * between a ringtone request and a voice-call request. A shared focus listener re-requests focus
 * on the GUI thread after any focus change. onCallCompleted ends this: it drops focus and restores
 * normal mode, and later inCall changes still set the mode but no longer touch focus.
 */
package com.ixroren.core.calls.sipgate

import android.media.AudioManager
import com.ixroren.infra.logger
import com.ixroren.service.notification.Sound
import com.ixroren.utils.AudioFocusRequestCompat
import com.ixroren.utils.AudioManagerCompat
import com.ixroren.utils.guiThreadExecutor

class AudioManagerInterface(audioManager: AudioManager) {
  private val audioManagerCompat = AudioManagerCompat(audioManager)
  private val log by logger()

  /**
   * Starts at SPEAKER; assigning the current value is a no-op, so the hardware is touched only on
   * a real change.
   */
  var sink = AudioSink.SPEAKER
    set(value) {
      if (field != value) {
        changeSink(value)
        field = value
      }
    }
  var inCall: Boolean = false
    set(value) {
      log.debug("new inCall mode: $value")
      updateAudioMode(value, sink)

      // The request for the opposite state is abandoned before the new one is made; for example,
      // true drops the ringtone request and asks for voice-call focus.
      if (!callCompleted) {
        audioManagerCompat.abandonAudioFocus(audioFocusRequest(!value))
        val gain = audioManagerCompat.requestAudioFocus(audioFocusRequest(value))
        log.debug("audioFocusGain result: $gain")
      }

      field = value
    }

  private val audioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
      log.debug("Audio focus change occurred: $focusChange")
      // This runs later on the GUI thread, so it reclaims focus for whatever inCall holds at that
      // time.
      guiThreadExecutor.executeLater {
        if (!callCompleted) {
          log.debug("Keku will overtake audio focus now")
          audioManagerCompat.requestAudioFocus(
            audioFocusRequest(inCall)
          )
        }
      }
    }
  }

  private val inCallAudioFocusRequest: AudioFocusRequestCompat =
    AudioFocusRequestCompat(AudioManager.AUDIOFOCUS_GAIN, Sound.VOICE_CALL, audioFocusChangeListener)
  private val ringtoneAudioFocusRequest =
    AudioFocusRequestCompat(AudioManager.AUDIOFOCUS_GAIN, Sound.RINGTONE, audioFocusChangeListener)

  private fun changeSink(newSink: AudioSink) {
    log.debug("New sink: $newSink")
    audioManagerCompat.isBluetoothScoOn = newSink == AudioSink.BLUETOOTH
    audioManagerCompat.isSpeakerphoneOn = newSink == AudioSink.LOUDSPEAKER
    updateAudioMode(inCall, newSink)
  }

  private fun updateAudioMode(inCall: Boolean, sink: AudioSink) {
    audioManagerCompat.mode = selectAudioMode(inCall, sink == AudioSink.LOUDSPEAKER)
  }

  private fun audioFocusRequest(inCall: Boolean): AudioFocusRequestCompat =
    when (inCall) {
      true -> inCallAudioFocusRequest
      false -> ringtoneAudioFocusRequest
    }

  /**
   * callCompleted is set first so the listener stops reclaiming focus. Resetting the sink may set
   * MODE_IN_CALL, which is then forced back to MODE_NORMAL.
   */
  fun onCallCompleted() {
    callCompleted = true
    sink = AudioSink.SPEAKER
    audioManagerCompat.abandonAudioFocus(audioFocusRequest(inCall))
    log.debug("keku abandoning audioFocus")
    audioManagerCompat.mode = AudioManager.MODE_NORMAL
  }

  private var callCompleted = false;

  /**
   * In a call, LOUDSPEAKER gives MODE_IN_COMMUNICATION and any other sink gives MODE_IN_CALL;
   * outside a call the mode is always MODE_NORMAL.
   */
  private fun selectAudioMode(inCall: Boolean, isLoudspeakerOn: Boolean) : Int
    = if (inCall && isLoudspeakerOn) {
    AudioManager.MODE_IN_COMMUNICATION
  } else if (inCall) {
    AudioManager.MODE_IN_CALL
  } else {
    AudioManager.MODE_NORMAL
  }

  enum class AudioSink {
    SPEAKER, LOUDSPEAKER, BLUETOOTH
  }
}
