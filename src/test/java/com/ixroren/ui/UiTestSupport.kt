package com.ixroren.ui

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ixroren.KekuApplication
import com.ixroren.api.waitUntil
import com.ixroren.ui.settings.callerid.CallerIdSelectorActivity
import org.Keku.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app's own intents, built from the application as notifications and the launcher do. */
val appIntents: Intents get() = Intents(KekuApplication.context)

/** The caller id selector, opened as CallSelectionHandler opens it, once it lists [count] caller ids: it and their rows. */
fun openCallerIdSelector(count: Int): Pair<CallerIdSelectorActivity, List<View>> {
    val activity = Robolectric.buildActivity(CallerIdSelectorActivity::class.java,
        CallerIdSelectorActivity.Contract.startIntent(KekuApplication.context, Unit)).setup().get()
    val list = activity.findViewById<RecyclerView>(R.id.callerid_list_view)
    // Waits on the adapter's count; rows are only bound once the list is laid out below.
    waitUntil { list.adapter!!.itemCount == count }
    list.measure(0, 0)
    // Robolectric does not lay out views on its own; without a size the list has no child rows.
    // Rows beyond 800 px would come back null.
    list.layout(0, 0, 480, 800)
    return activity to (0 until count).map { list.getChildAt(it) }
}

/**
 * The class name of the next screen [activity] starts, waiting for the app's work to finish; the
 * system's permission prompt (asked for on the way, left unanswered) is not a screen of the app.
 */
fun nextScreenOf(activity: Activity): String {
    var next: Intent? = null
    waitUntil {
        // The permission prompt is started as an activity, so it is skipped to reach the app's own
        // next screen.
        next = shadowOf(activity).nextStartedActivity?.takeUnless { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        next != null
    }
    return next!!.component!!.className
}
