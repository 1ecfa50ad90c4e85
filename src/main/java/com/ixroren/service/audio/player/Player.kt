/*
 * Defines the playback contract: callers set mediaUrl to load media and drive it with play, pause,
 * seek and stop. Positions are read as nullable Durations, and state changes arrive through the
 * StateListener entries kept in stateListeners.
 */
package com.ixroren.service.audio.player

import com.ixroren.utils.Duration

interface Player {

    interface StateListener {
        fun onBuffering()

        fun onPlaying()

        fun onPaused()

        fun onStopped()

        fun onPlaybackFinished()
    }

    val stateListeners: MutableList<StateListener>

    var mediaUrl: String?

    val currentPosition: Duration?

    val bufferedPosition: Duration?

    val duration: Duration?

    val isPlaying: Boolean

    fun play()

    fun pause()

    fun stop()

    fun rewind(duration: Duration)

    fun fastForward(duration: Duration)

    fun seekTo(position: Duration)

    fun release()
}
