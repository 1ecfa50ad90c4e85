/*
 * Plays audio from a URL by wrapping one ExoPlayer instance behind the Player interface. Setting
 * mediaUrl builds an extractor-based media source and prepares the player, and play, pause, seek
 * and stop then act on that same player. An ExoPlayer event listener, attached once at
 * construction, turns raw playback state changes into StateListener callbacks and drops repeated
 * states. When playback ends, it reloads the current mediaUrl and pauses. Position and duration
 * reads turn ExoPlayer's millisecond values into Durations, and an unset time becomes null.
 */
package com.ixroren.service.audio.player

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.ixroren.infra.logger
import com.ixroren.utils.Duration
import com.ixroren.utils.millis
import com.ixroren.utils.or
import kotlin.math.max
import kotlin.math.min

class AudioPlayer(context: Context) : Player {

    companion object {

        /**
         * These states count as playing only when playWhenReady is also true, so a buffering stall
         * during playback still reads as playing.
         */
        private val playingStates = intArrayOf(ExoPlayer.STATE_READY, ExoPlayer.STATE_BUFFERING)

    }

    private val log: org.slf4j.Logger by logger(AudioPlayer::class)

    private val extractorsFactory = DefaultExtractorsFactory()

    private val bandwidthMeter = DefaultBandwidthMeter()

    private val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)

    /**
     * The adaptive factory above draws its estimates from the same bandwidthMeter.
     */
    private val trackSelector: DefaultTrackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

    /**
     * "Android" is the user agent passed to the data sources this factory creates.
     */
    private val dataSourceFactory: DefaultDataSourceFactory = DefaultDataSourceFactory(context, "Android")

    /**
     * A non-null URL is prepared before the field is stored, and null stops playback. Setting the
     * same URL again prepares it again from scratch. The Ended handler reads this field to reload
     * media.
     */
    override var mediaUrl: String? = null
        set(value) {
            if (value != null) {
                preparePlayerToPlayMediaUrl(value)
            } else {
                stop()
            }

            field = value
        }

    /**
     * This must stay declared above player, because properties initialize in declaration order and
     * player hands this list to withStateListeners.
     */
    override val stateListeners: MutableList<Player.StateListener> = ArrayList()

    private val player = withStateListeners(
        ExoPlayerFactory.newSimpleInstance(context, trackSelector),
        stateListeners
    )

    /**
     * The value is clamped into 0..duration, and it is null while either the position or the
     * duration is unset.
     */
    override val bufferedPosition: Duration?
        get() = readExoDuration(player.bufferedPosition, player.duration)

    override val currentPosition: Duration?
        get() = readExoDuration(player.currentPosition, player.duration)

    override val duration: Duration?
        get() = readExoDuration(player.duration)

    private fun preparePlayerToPlayMediaUrl(mediaUrl: String) {
        val uri = Uri.parse(mediaUrl or "file:///dev/null")

        log.debug("Loading new media source from uri {}", uri)

        // No event handler or listener is given, so this class does not observe source events.
        val mediaSource = ExtractorMediaSource(
            uri,
            dataSourceFactory,
            extractorsFactory,
            null,
            null
        )

        // Preparing replaces any previous source, and playWhenReady is left unchanged, so playback
        // starts only if play() was already called.
        player.prepare(mediaSource)
    }

    private fun readExoDuration(exoDuration: Long): Duration? {
        // An unset time maps to null, and negatives clamp to zero, so -50 gives 0 ms.
        return if (exoDuration == C.TIME_UNSET) {
            null
        } else {
            max(exoDuration, 0L).millis
        }
    }

    /**
     * For example, a position of 12000 ms with a duration of 10000 ms gives 10000 ms, and -50
     * gives 0 ms.
     */
    private fun readExoDuration(exoDuration: Long, maxDuration: Long): Duration? {
        return if (exoDuration == C.TIME_UNSET || maxDuration == C.TIME_UNSET) {
            null
        } else {
            min(max(exoDuration, 0L), maxDuration).millis
        }
    }

    /**
     * Buffering with playWhenReady false reads as not playing, and so does Ended with
     * playWhenReady true.
     */
    override val isPlaying: Boolean
        get() = player.playbackState in playingStates && player.playWhenReady

    override fun play() {
        player.playWhenReady = true
    }

    override fun pause() {
        player.playWhenReady = false
    }

    /**
     * Clearing playWhenReady first means a later prepare will not start by itself. Seeking to 0
     * after stopping makes the next playback begin at the start.
     */
    override fun stop() {
        player.playWhenReady = false
        player.stop()
        player.seekTo(0)
    }

    override fun rewind(duration: Duration) {
        // For example, at 3000 ms a 5 s rewind seeks to 0 rather than to -2000.
        player.seekTo(max(player.currentPosition - duration.toMillis(), 0L))
    }

    override fun fastForward(duration: Duration) {
        // Capped at the reported duration, once known, so the seek never goes past the end.
        val target = player.currentPosition + duration.toMillis()
        player.seekTo(if (player.duration == C.TIME_UNSET) target else min(target, player.duration))
    }

    /**
     * No clamping happens here, so the value goes straight to ExoPlayer.
     */
    override fun seekTo(position: Duration) {
        player.seekTo(position.toMillis())
    }

    override fun release() {
        player.release()
    }

    @Suppress("EnumEntryName")
    enum class ExoPlayerStatus(val exoState: Int) {

        /**
         * Unknown is both the listener's initial status and the fallback for unmatched codes.
         */
        Unknown(0), Idle(ExoPlayer.STATE_IDLE), Ready(ExoPlayer.STATE_READY), Buffering(ExoPlayer.STATE_BUFFERING), Ended(ExoPlayer.STATE_ENDED);

        companion object {

            operator fun invoke(exoState: Int): ExoPlayerStatus {
                // firstOrNull yields null when no entry's exoState matches, and that null is then
                // combined with Unknown through or.
                return ExoPlayerStatus.values().firstOrNull { it.exoState == exoState } or Unknown
            }

        }
    }

    /**
     * The listener keeps the last of these snapshots and uses it to drop repeated reports.
     */
    private class PlayerState(val status: ExoPlayerStatus, val playWhenReady: Boolean) {

        // Only Ready states are told apart by playWhenReady; others compare by status alone
        override fun equals(other: Any?): Boolean {
            return if (other is PlayerState) {
                val statusChanged = if (status == ExoPlayerStatus.Ready && status == other.status) {
                    playWhenReady == other.playWhenReady
                } else {
                    status == other.status
                }

                statusChanged
            } else {
                super.equals(other)
            }
        }

        override fun hashCode(): Int {
            return status.hashCode() + playWhenReady.hashCode() * 31
        }

        override fun toString(): String {
            return "PlayerState(status = $status, playWhenReady = $playWhenReady"
        }

    }

    private fun withStateListeners(exoPlayer: ExoPlayer, listeners: MutableList<Player.StateListener>): ExoPlayer {
        exoPlayer.addListener(object : ExoPlayer.EventListener {

            // Because this starts as Unknown, the first report of a mapped state always differs
            // from it and fires a callback.
            private var lastPlayerState = PlayerState(
                ExoPlayerStatus.Unknown,
                false
            )

            override fun onLoadingChanged(isLoading: Boolean) {
                log.debug("loading: {}", isLoading)
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
                log.debug("new parameters: {}", playbackParameters)
            }

            override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
                log.debug("new tracks: {}, selections {}", trackGroups, trackSelections)
            }

            override fun onPlayerError(error: ExoPlaybackException?) {
                log.error("player error: {}", error as Throwable?)
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                val lastState = lastPlayerState

                val playerState = PlayerState(
                    ExoPlayerStatus.invoke(playbackState),
                    playWhenReady
                )

                // For example, Buffering(true) followed by Buffering(false) compares equal and is
                // ignored, while Ready(true) followed by Ready(false) differs and fires onPaused.
                if (lastState != playerState) {
                    lastPlayerState = playerState

                    log.debug("new player state: {}, previous state = {}", playerState, lastState)


                    // Each branch notifies listeners in list order, so a listener added later
                    // hears only later changes. A status of Unknown only logs an error.
                    when (playerState.status) {
                        ExoPlayerStatus.Idle -> {
                            listeners.forEach { it.onStopped() }
                        }
                        ExoPlayerStatus.Buffering -> {
                            listeners.forEach { it.onBuffering() }
                        }
                        ExoPlayerStatus.Ready -> {
                            if (playWhenReady) {
                                listeners.forEach { it.onPlaying() }
                            } else {
                                listeners.forEach { it.onPaused() }
                            }
                        }
                        ExoPlayerStatus.Ended -> {
                            // The same URL is reloaded directly rather than through the setter,
                            // and then pause() stops the fresh source from starting by itself,
                            // before listeners hear onPlaybackFinished.
                            mediaUrl?.let {
                                preparePlayerToPlayMediaUrl(it)
                            }

                            pause()

                            listeners.forEach { it.onPlaybackFinished() }
                        }
                        else -> log.error("Unknown exo state {}", playbackState)
                    }
                } else {
                    log.debug("Player reported same state {} again, ignoring it", playerState)
                }
            }

            override fun onPositionDiscontinuity() {
                log.debug("position discontinuity")
            }

            override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
                log.debug("timeline changed: {}, manifest = {}", timeline, manifest)
            }

        })

        return exoPlayer
    }
}
