/*
 * Takes the result of the available-smartdial request. A non-empty list fills the adapter with
 * each entry's number. An empty list shows an error dialog naming the region, and cancelling that
 * dialog backs out of the screen. Any result that is not a list, including null, is passed to
 * onFailure. The fragment and activity are held only through weak references, so a result that
 * arrives after they are gone returns without doing anything.
 */
package com.ixroren.ui.call.smartdial

import com.ixroren.api.http.request.v2.smartdial.GetAvailableSmartdialList
import com.ixroren.core.model.country.SmartdialRegion
import com.ixroren.ui.Dialogs
import com.ixroren.utils.Futures.log
import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

import org.Keku.R

class SmartdialListCallback(private val activityRef: WeakReference<*>, private val fragmentRef: WeakReference<*>, private val adapter: SmartdialAdapter, private val inputRegion: SmartdialRegion) : ListenableFuture.Callback<Any?> {
    override fun onSuccess(result: Any?) {
        if (result is List<*>) {
            @Suppress("NAME_SHADOWING", "UNCHECKED_CAST") val result = result as List<GetAvailableSmartdialList.Result>
            val fragment = fragmentRef.get() as SmartdialPickerFragment? ?: return
            if (result.isNotEmpty()) {
                adapter.data = result.map { it.smartdial }
            } else {
                val activity = fragment.activity ?: return
                Dialogs.showErrorDialog(activity, fragment.context!!.resources.getString(R.string.smartdial_not_available, inputRegion.name)).setOnCancelListener { activity.onBackPressed() }
            }
        } else {
            onFailure(NullPointerException("Non-null result expected, but result was null"))
        }
    }

    override fun onFailure(error: Throwable) {
        // Logging happens only while the referenced object is still reachable, so errors arriving
        // later are dropped silently.
        activityRef.get() ?: return
        log.error("Failure: ", error)
    }
}
