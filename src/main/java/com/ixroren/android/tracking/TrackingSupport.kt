/*
 * Tracker contract whose events() defaults to the shared TrackingSupportProvider.events.
 */
package com.ixroren.android.tracking

interface TrackingSupport : EventsProvider {
  override fun events(): Events = TrackingSupportProvider.events

  fun trackEvent(event: Event)

  companion object {

    // Forwards each event to every tracker in argument order; with no trackers given, events go
    // nowhere.
    fun compose(vararg trackers: TrackingSupport): TrackingSupport {
      return object : TrackingSupport {
        override fun trackEvent(event: Event) {
          trackers.forEach {
            it.trackEvent(event)
          }
        }
      }
    }
  }
}
