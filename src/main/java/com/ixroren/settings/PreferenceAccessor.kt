/*
 * Wraps one SharedPreferences value in a typed read and write, and the two operator extensions let
 * any accessor back a Kotlin delegated property by forwarding reads and assignments to them.
 */
package com.ixroren.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

interface PreferenceAccessor<T> {
    val parent: SharedPreferences

    fun SharedPreferences.Editor.putValue(newValue: T): SharedPreferences.Editor

    fun getValue(): T

    fun setValue(value: T) {
        val editor = parent.edit()
        // apply() writes in memory now and saves to disk in the background, so setValue returns
        // without waiting.
        editor.putValue(value).apply()
    }
}

operator fun <T> PreferenceAccessor<T>.getValue(thisRef: Any?, property: KProperty<*>): T {
    return getValue()
}

operator fun <T> PreferenceAccessor<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    setValue(value)
}
