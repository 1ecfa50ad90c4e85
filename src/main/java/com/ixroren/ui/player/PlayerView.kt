/*
 * Shows an audio player's position, length and buffered amount on a seek bar and two time labels,
 * and sends its play, rewind, fast-forward and seek controls to an AudioPlayer that the view owns.
 * Player state callbacks drive the display: playing starts a redraw loop posted on the view's
 * handler once a second, and finishing or stopping cancels it. overrideMaxDuration can lengthen
 * the shown track, and positions map to seek bar progress on a scale of Integer.MAX_VALUE units.
 * The host calls pause and resume around its own lifecycle, and release when it is done.
 */
package com.ixroren.ui.player

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.ixroren.infra.logger
import com.ixroren.service.audio.player.AudioPlayer
import com.ixroren.service.audio.player.Player
import com.ixroren.ui.utils.setVisible
import com.ixroren.ui.utils.view
import com.ixroren.utils.Duration
import com.ixroren.utils.millis
import com.ixroren.utils.second
import com.ixroren.utils.seconds
import org.Keku.R

class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val log by logger(PlayerView::class)

    /**
     * Created with the view and owned by it; release stops the player and frees it.
     */
    val player: Player = AudioPlayer(context)

    /**
     * When set, the shown length and the seek scale use the longer of this value and the player's
     * own duration, or this value alone if the player reports none.
     */
    var overrideMaxDuration: Duration? = null

    private val seekBar: SeekBar by view(R.id.playback_progress)
    private val currentPosition: TextView by view(R.id.current_position)
    private val totalDuration: TextView by view(R.id.total_duration)
    private val playPauseButton: ImageButton by view(R.id.play_pause_button)
    private val rewindButton: ImageButton by view(R.id.rewind)
    private val bufferingView: ProgressBar by view(R.id.buffering_spinner)
    private val fastForwardButton: ImageButton by view(R.id.fastforward)

    /**
     * Called after every tap on the play/pause button, whichever way playback was toggled.
     */
    var onPlayClicked: () -> Unit = {}

    private var wasPlayingWhenViewPaused: Boolean = false

    init {
        inflate(context, R.layout.call_recording_player_view, this)

        playPauseButton.setOnClickListener {
            if (player.isPlaying) player.pause()
            else player.play()
            onPlayClicked()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek. drawPlayerState sets the progress in code, which
                // arrives with fromUser false, so the redraw does not seek back into the player.
                if (fromUser) {
                    getTrackDuration()?.let { player.seekTo(progressToDuration(progress, it)) }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        rewindButton.setOnClickListener { player.rewind(10.seconds) }
        fastForwardButton.setOnClickListener { player.fastForward(30.seconds) }

        player.stateListeners.add(object : Player.StateListener {
            override fun onBuffering() {
                setBuffering(true)
            }

            override fun onPlaying() {
                setBuffering(false)
                runRedrawCycle()
                // Keeps the display awake only while audio plays; each of the other states below
                // clears this flag.
                keepScreenOn = true
            }

            override fun onPaused() {
                setBuffering(false)
                drawPlayerState(player)
                keepScreenOn = false
            }

            override fun onPlaybackFinished() {
                setBuffering(false)
                stopRedrawCycle()
                drawPlayerState(player)
                keepScreenOn = false
            }

            override fun onStopped() {
                setBuffering(false)
                stopRedrawCycle()
                drawPlayerState(player)
                keepScreenOn = false
            }
        })
    }

    /**
     * Declared after init, so this and progressPrecision are set only once init has run; the
     * listeners registered in init fire later, when both are set.
     */
    private val redrawTask = Runnable { runRedrawCycle() }

    private val progressPrecision = Integer.MAX_VALUE

    private fun getTrackDuration(): Duration? {
        val duration = player.duration
        val overrideMaxDuration = this.overrideMaxDuration
        return when {
            // Example: the player reports 45 s and the override is 60 s, so 60 s is shown and used
            // for seeking.
            overrideMaxDuration != null && duration != null -> maxOf(duration, overrideMaxDuration)
            duration == null -> overrideMaxDuration
            overrideMaxDuration != null -> null
            else -> duration
        }
    }

    private fun setBuffering(buffering: Boolean) {
        bufferingView.setVisible(buffering)
        playPauseButton.setVisible(buffering.not())
    }

    /**
     * Stops and frees the player, then cancels any pending redraw and lets the screen sleep.
     */
    fun release() {
        player.stop()
        player.release()
        stopRedrawCycle()
        keepScreenOn = false
    }

    /**
     * Records whether audio was playing, so that a later resume restarts playback only in that
     * case.
     */
    fun pause() {
        wasPlayingWhenViewPaused = player.isPlaying
        player.pause()
    }

    fun resume() {
        if (wasPlayingWhenViewPaused) {
            player.play()
        }
    }

    /**
     * Draws now and posts redrawTask, which calls back into this method, so the view refreshes
     * about once a second until stopRedrawCycle removes the task; when the view has no handler,
     * nothing is posted.
     */
    private fun runRedrawCycle() {
        drawPlayerState(player)
        handler?.postDelayed(redrawTask, 1.second.toMillis())
    }

    private fun stopRedrawCycle() {
        handler?.removeCallbacks(redrawTask)
    }

    private fun drawPlayerState(player: Player) {
        val trackDuration = getTrackDuration()
        currentPosition.text = renderDurationToString(player.currentPosition)
        totalDuration.text = renderDurationToString(trackDuration)
        seekBar.max = progressPrecision
        seekBar.progress = renderDurationToProgress(player.currentPosition, trackDuration)
        seekBar.secondaryProgress = renderDurationToProgress(player.bufferedPosition, trackDuration)
        playPauseButton.setImageResource(if (player.isPlaying) R.drawable.exo_controls_pause else R.drawable.exo_controls_play)
    }

    /**
     * Example: a 60,000 ms track gives 35,791 units per ms, so a position of 30,000 ms maps to
     * 1,073,730,000; a missing value on either side gives 0.
     */
    private fun renderDurationToProgress(duration: Duration?, totalDuration: Duration?): Int {
        return if (totalDuration != null && duration != null) {
            (duration.toMillis() * progressPerMillisecond(totalDuration)).toInt()
        } else {
            0
        }
    }

    private fun progressPerMillisecond(totalDurationMillis: Duration): Long {
        // Long division truncates, and a zero-length track has no scale, so it maps to zero.
        val totalMillis = totalDurationMillis.toMillis()
        return if (totalMillis == 0L) 0L else progressPrecision / totalMillis
    }

    private fun millisPerProgressUnit(totalDurationMillis: Duration): Double {
        return totalDurationMillis.toMillis() / progressPrecision.toDouble()
    }

    /**
     * Reverses renderDurationToProgress with a fractional scale: progress 1,073,730,000 on a
     * 60,000 ms track gives 29,999 ms after truncation.
     */
    private fun progressToDuration(progress: Int, totalDurationMillis: Duration): Duration {
        return (progress * millisPerProgressUnit(totalDurationMillis)).toLong().millis
    }

    /**
     * Minutes do not roll over into hours, so 3,725 s renders as 62:05; a null duration renders as
     * dashes.
     */
    private fun renderDurationToString(duration: Duration?): String {
        return if (duration == null) "--:--"
        else {
            val seconds = duration.toSeconds()
            String.format("%02d:%02d", seconds / 60, seconds % 60)
        }
    }
}
