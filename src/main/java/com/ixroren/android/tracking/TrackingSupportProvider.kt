/*
 * Static access point returning the Answers-backed tracker and the shared Events.
 */
package com.ixroren.android.tracking

import kotlin.jvm.JvmStatic

object TrackingSupportProvider {

    @JvmStatic
    fun get(): TrackingSupport = FabricTrackingSupportImpl

    @JvmStatic
    val events = Events
}
