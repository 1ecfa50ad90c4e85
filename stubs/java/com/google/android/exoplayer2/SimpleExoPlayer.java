// Stand-in for ExoPlayer r2.4 (com.google.android.exoplayer2), a media player library, which is not served.
// A plain player: prepare() goes to BUFFERING while the source is read on a worker thread (its duration
// from the WAV header the source reads), then READY; the position runs on the clock while playWhenReady is set
// and the player is READY, and reaching the duration gives ENDED. stop() gives IDLE. A source that can't
// be read reports onPlayerError and goes to IDLE. Events arrive on the thread that created the player.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No audio is decoded or played here, unlike ExoPlayer: only a clock moves the position. The track
 * selector is used only by toString.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final TrackSelector trackSelector;
    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = this::onEndOfMedia;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long clockStartMs;
    /** Bumped by every prepare/stop/release so that a load that finishes late is ignored. */
    private int generation;

    SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        // A listener added twice is called twice here; ExoPlayer keeps listeners in a set.
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        final int loadGeneration = ++generation;
        handler.removeCallbacks(endOfMedia);
        foldClock();
        positionMs = 0;
        durationMs = C.TIME_UNSET;
        for (EventListener l : listeners) l.onLoadingChanged(true);
        setState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                final long duration = mediaSource.loadDurationMs();
                handler.post(() -> {
                    if (loadGeneration == generation) onLoaded(duration);
                });
            } catch (final IOException e) {
                handler.post(() -> {
                    if (loadGeneration == generation) onLoadError(mediaSource, e);
                });
            }
        }, "ExoPlayer:Loader").start();
    }

    /**
     * onTracksChanged and onPlaybackParametersChanged are never called here, unlike ExoPlayer.
     */
    private void onLoaded(long duration) {
        durationMs = duration;
        Timeline timeline = new Timeline(duration);
        for (EventListener l : listeners) l.onTimelineChanged(timeline, null);
        for (EventListener l : listeners) l.onLoadingChanged(false);
        clockStartMs = SystemClock.elapsedRealtime();
        setState(STATE_READY);
        scheduleEnd();
    }

    private void onLoadError(MediaSource mediaSource, IOException e) {
        mediaSource.reportLoadError(e);
        for (EventListener l : listeners) l.onLoadingChanged(false);
        ExoPlaybackException error = ExoPlaybackException.createForSource(e);
        for (EventListener l : listeners) l.onPlayerError(error);
        setState(STATE_IDLE);
    }

    private void onEndOfMedia() {
        positionMs = durationMs;
        setState(STATE_ENDED);
    }

    private boolean clockRunning() {
        return playbackState == STATE_READY && playWhenReady;
    }

    /** Moves the time played so far into positionMs, so the clock can restart from now. */
    private void foldClock() {
        if (clockRunning()) {
            positionMs = clamp(positionMs + SystemClock.elapsedRealtime() - clockStartMs);
        }
        clockStartMs = SystemClock.elapsedRealtime();
    }

    private long clamp(long ms) {
        long atLeastZero = Math.max(ms, 0);
        return durationMs == C.TIME_UNSET ? atLeastZero : Math.min(atLeastZero, durationMs);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (clockRunning() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endOfMedia, Math.max(durationMs - positionMs, 0));
        }
    }

    private void setState(int state) {
        foldClock();
        playbackState = state;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        foldClock();
        this.playWhenReady = playWhenReady;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, playbackState);
        scheduleEnd();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(long positionMs) {
        foldClock();
        this.positionMs = clamp(positionMs);
        for (EventListener l : listeners) l.onPositionDiscontinuity();
        if (playbackState == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
        }
        scheduleEnd();
    }

    @Override
    public void stop() {
        generation++;
        handler.removeCallbacks(endOfMedia);
        if (playbackState != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    @Override
    public void release() {
        generation++;
        handler.removeCallbacks(endOfMedia);
        foldClock();
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        return clockRunning() ? clamp(positionMs + SystemClock.elapsedRealtime() - clockStartMs) : positionMs;
    }

    @Override
    public long getBufferedPosition() {
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            // The whole source is at hand once it was read.
            return durationMs == C.TIME_UNSET ? getCurrentPosition() : durationMs;
        }
        return getCurrentPosition();
    }

    @Override
    public String toString() {
        return "SimpleExoPlayer(trackSelector=" + trackSelector + ")";
    }
}
