/*
 * Wraps a read-only delegate so each read runs while holding the monitor's lock. A shared monitor
 * serialises several delegates together.
 */
package com.ixroren.utils.property

import kotlin.reflect.KProperty

open class SynchronizedReadOnlyProperty<in R, out T>(private val delegate: ReadOnlyProperty<R, T>,
                                                     private val monitor: Any = Any())
    : ReadOnlyProperty<R, T> {

    override fun getValue(thisRef: R, property: KProperty<*>) = synchronized(monitor) {
        delegate.getValue(thisRef, property)
    }
}
