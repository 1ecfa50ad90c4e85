/*
 * Tracks activity lifecycle for the whole app. It keeps the set of activities created and not yet
 * destroyed, and treats the last resumed activity as current until that same activity pauses. Each
 * change of current activity is sent to every registered listener, together with the previous
 * value. It also reports resume and pause to the app events logger.
 */
package com.ixroren

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArraySet
import org.slf4j.LoggerFactory

object KekuActivitiesLifecycleListener: Application.ActivityLifecycleCallbacks {
	private val log = LoggerFactory.getLogger("Lifecycle")

	/**
	 * runningActivities refers to this same set, so iterating it sees later additions and
	 * removals.
	 */
	private val runningActivitiesSet = HashSet<Activity>()

	/**
	 * CopyOnWriteArraySet lets listeners be added or removed while setCurrentActivity iterates,
	 * without a ConcurrentModificationException.
	 */
	var currentActivityListeners: MutableSet<CurrentActivityListener> = CopyOnWriteArraySet()

	private var _currentActivity: Activity? = null
	val currentActivity: Activity?
		get() = _currentActivity

	private fun setCurrentActivity(value: Activity?) {
		val prevActivity = _currentActivity
		_currentActivity = value
		// Listeners run synchronously on the thread that delivers the lifecycle callback, in
		// insertion order.
		currentActivityListeners.forEach {
			it.onCurrentActivityChanged(value, prevActivity)
		}
	}

	val runningActivities: Iterable<Activity> = runningActivitiesSet

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
		log.debug("{} created (state != null - {})", activity.getName(), savedInstanceState != null)
		runningActivitiesSet.add(activity)
	}

	override fun onActivityDestroyed(activity: Activity) {
		log.debug("{} destroyed", activity.getName())
		runningActivitiesSet.remove(activity)
	}

	override fun onActivityStarted(activity: Activity) {
		log.debug("{} started", activity.getName())
	}

	override fun onActivityStopped(activity: Activity) {
		log.debug("{} stopped", activity.getName())
	}

	override fun onActivityResumed(activity: Activity) {
		log.debug("{} resumed", activity.getName())
		AppEventsLogger.activateApp(activity)
		setCurrentActivity(activity)
	}

	override fun onActivityPaused(activity: Activity) {
		log.debug("{} paused", activity.getName())
		AppEventsLogger.deactivateApp(activity)
		// Clears only if the paused activity is the current one; if B is current when A's pause
		// arrives, B stays current.
		if (_currentActivity == activity)
			setCurrentActivity(null)
	}

	override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
		log.debug("{} saved instance state", activity.getName())
	}

	/**
	 * Fully qualified class name, used only in log messages.
	 */
	fun Activity.getName(): String = this.javaClass.name
}
