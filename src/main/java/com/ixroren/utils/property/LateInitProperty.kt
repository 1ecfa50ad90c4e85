/*
 * Holds a non-null delegated value that must be set before it is read. Reading it earlier throws
 * UninitializedPropertyAccessException.
 */
package com.ixroren.utils.property

import kotlin.UninitializedPropertyAccessException
import kotlin.reflect.KProperty

class LateInitProperty<T : Any>(private val destructor: ((T) -> Unit)? = null) : ReadWriteProperty<Any, T> {

    private var value: T? = null

    override operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        return value ?:
                throw UninitializedPropertyAccessException("Property ${property.name} is not yet initialized")
    }

    override operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // The optional destructor runs on the previous value before it is replaced, never on the
        // first assignment.
        destructor?.let { this.value?.let { prev -> it.invoke(prev) } }
        this.value = value
    }
}
