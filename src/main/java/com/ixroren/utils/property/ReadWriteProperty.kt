package com.ixroren.utils.property

import kotlin.reflect.KProperty

/**
 * Base interface that can be used for implementing property delegates of read-write properties.
 *
 * This is provided merely for convenience; you can use any class that has `getValue` and `setValue` operator methods
 * with corresponding parameters as a property delegate.
 *
 * @param R the type of object which owns the delegated property.
 * @param T the type of the property value.
 */
interface ReadWriteProperty<in R, T> : ReadOnlyProperty<R, T> {
    /**
     * Called on each assignment; T is invariant because it is both read and written.
     */
    operator fun setValue(thisRef: R, property: KProperty<*>, value: T)
}
