/*
 * Adds locked writes to the read-only wrapper. The same monitor is passed to the superclass, so
 * reads and writes through this wrapper exclude each other.
 */
package com.ixroren.utils.property

import kotlin.reflect.KProperty

class SynchronizedReadWriteProperty<in R, T>(private val delegate: ReadWriteProperty<R, T>,
                                             private val monitor: Any = Any())
    : SynchronizedReadOnlyProperty<R, T>(delegate, monitor), ReadWriteProperty<R, T>  {

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        synchronized(monitor) {
            delegate.setValue(thisRef, property, value)
        }
    }
}
