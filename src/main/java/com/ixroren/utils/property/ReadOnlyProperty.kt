package com.ixroren.utils.property

import kotlin.reflect.KProperty

/**
 * Base interface that can be used for implementing property delegates of read-only properties.
 *
 * This is provided merely for convenience; you can use any class that has a `getValue` operator method
 * with corresponding parameters as a property delegate.
 *
 * @param R the type of object which owns the delegated property.
 * @param T the type of the property value.
 */
interface ReadOnlyProperty<in R, out T> {
    /**
     * Called on every read of the delegated property; R is the owner type, so contravariant.
     */
    operator fun getValue(thisRef: R, property: KProperty<*>): T
}
