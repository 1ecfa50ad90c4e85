/*
 * Gives a named setting as an observable RxVar tied to a mutable Kotlin property. Each factory
 * seeds the RxVar from the property's current value and subscribes to its valueUpdates, so
 * whatever that stream emits is written back through the setter. The map extension builds a
 * setting of another type through a Conversion and keeps the source's name. The withDefaultValue
 * extension builds on map to turn an optional setting into a plain one.
 */
package com.ixroren.settings

import com.ixroren.utils.Option
import com.ixroren.utils.RxVar
import com.ixroren.utils.Some
import com.ixroren.utils.codec.Conversion
import com.ixroren.utils.map
import kotlin.reflect.KMutableProperty0

interface Setting<T : Any> {
    val name: String
    val value: RxVar<T>

    fun read() = value.value

    fun write(value: T) {
        this.value.value = value
    }

    companion object {
        operator fun <T : Any> invoke(property: KMutableProperty0<T>): Setting<T> {
            val subject = RxVar(property.get())
            subject.valueUpdates
                .subscribe { property.set(it) }

            return object : Setting<T> {
                override val name: String get() = property.name
                override val value: RxVar<T> get() = subject
            }
        }


        fun <T : Any> nullable(property: KMutableProperty0<T?>): Setting<Option<T>> {
            // A null property becomes an empty Option via fromNullable, and on update the nullable
            // view turns an empty Option back into null before the setter runs.
            val subject = RxVar(Option.fromNullable(property.get()))
            subject.valueUpdates
                .subscribe { property.set(it.nullable) }

            return object : Setting<Option<T>> {
                override val name: String get() = property.name
                override val value: RxVar<Option<T>> get() = subject
            }
        }
    }
}

fun <I : Any, O : Any> Setting<I>.map(conversion: Conversion<I,O>): Setting<O> {
    return let{ setting ->
        object : Setting<O> {
            // The name is read once here, while the factory objects read property.name on each
            // access.
            override val name: String = setting.name
            override val value: RxVar<O> = setting.value.map(conversion)
        }
    }
}

fun <T : Any> Setting<Option<T>>.withDefaultValue(defaultValue: T): Setting<T> {
    return map(object : Conversion<Option<T>, T> {
        override fun convert(from: Option<T>): T {
            // A stored empty Option reads as defaultValue; writing 5 stores Some(5), so once
            // written the default is no longer used.
            return from.nullable ?: defaultValue
        }

        override fun reverseConvert(from: T): Option<T> {
            return Some(from)
        }
    })
}
