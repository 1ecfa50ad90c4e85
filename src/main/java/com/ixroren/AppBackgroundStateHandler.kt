/*
 * Waits one minute after no activity is visible before treating the app as backgrounded, and
 * cancels that wait if an activity becomes visible again. On background it records whether the
 * calls manager was connected and stops it if so. On foreground it calls reinit on the
 * application's calls manager only when that flag is set. isForeground makes each transition run
 * once per change of state.
 */
package com.ixroren

import android.app.Activity
import com.ixroren.core.Threads
import com.ixroren.core.calls.CallsManager
import com.ixroren.infra.logger
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class AppBackgroundStateHandler(private val callsManager: CallsManager): CurrentActivityListener {
	private val log by logger()

	private var goBackgroundTask: ScheduledFuture<*>? = null
	/**
	 * Starts false, so the first visible activity only marks the app foreground, because
	 * callsManagerWasConnected is also false then.
	 */
	private val isForeground = AtomicBoolean(false)

	private var callsManagerWasConnected = false

	override fun onCurrentActivityChanged(currentActivity: Activity?, previousActivity: Activity?) {
		when (currentActivity) {
			null -> onNoActivityVisible()
			else -> onSomeActivityVisible()
		}
	}

	private fun onNoActivityVisible() {
		log.debug("No activity is visible, scheduling 'appGoneBackground' call...")
		// The delay lets short gaps, such as one activity pausing before the next resumes, be
		// cancelled before anything stops.
		goBackgroundTask = Threads.scheduler.schedule(Runnable {appGoneBackground()}, 1, TimeUnit.MINUTES)
	}

	private fun onSomeActivityVisible() {
		goBackgroundTask?.let{t ->
			log.debug("Some activity is now visible, cancelling 'appGoneBackground' call...")
			t.cancel(true)
		}
		appGoneForeground()
		goBackgroundTask = null
	}

	private fun appGoneBackground() {
		goBackgroundTask = null
		// A no-op unless the app is marked foreground, so repeated runs stop calls at most once
		// per foreground period.
		if (isForeground.compareAndSet(true, false)) {
			log.debug("App gone background")
			// Kept for appGoneForeground, which reconnects only if this was true.
			callsManagerWasConnected = callsManager.isConnected()
			if (callsManagerWasConnected) {
				log.debug("Stopping websocket now")
				callsManager.stop()
			}
		}
	}

	private fun appGoneForeground() {
		if (isForeground.compareAndSet(false, true)) {
			log.debug("App gone foreground")
			if (callsManagerWasConnected) {
				log.debug("Restoring websocket connection.")
				KekuApplication.keku.callsManager.reinit(null, null)
			}
		}
	}
}
