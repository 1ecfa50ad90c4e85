/*
 * Binds a value type to a single preference key, so accessors can be adapted through map, which
 * converts values on read and back on write while keeping the same key and SharedPreferences.
 */
package com.ixroren.settings

import android.content.SharedPreferences

/**
 * Expresses a basic relationship between a SharedPreferences.getSomething and key
 */
interface SimplePreferenceAccessor<T> : PreferenceAccessor<T> {
    val key: String

    /**
     * The returned accessor holds no state of its own. Each read calls the underlying getValue and
     * applies read; each write applies write and then delegates to the underlying putValue on the
     * same editor.
     */
    fun <U> map(read: (T) -> U, write: (U) -> T): SimplePreferenceAccessor<U> = object : SimplePreferenceAccessor<U> {
        override val key: String = this@SimplePreferenceAccessor.key
        override val parent: SharedPreferences = this@SimplePreferenceAccessor.parent
        override fun getValue() = read(this@SimplePreferenceAccessor.getValue())
        override fun SharedPreferences.Editor.putValue(newValue: U): SharedPreferences.Editor =
                with(this@SimplePreferenceAccessor) { this@putValue.putValue(write(newValue)) }
    }
}
