/*
 * Supplies the Events object to code that reports analytics.
 */
package com.ixroren.android.tracking

interface EventsProvider {

    fun events(): Events

}
