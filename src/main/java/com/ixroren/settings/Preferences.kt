package com.ixroren.settings

import android.content.SharedPreferences

/**
 * The preference delegates of SettingsImpl: each reads and writes one key of [parent] on every
 * access. The optional ones read null for a missing key, and writing null removes the key.
 */
private class KeyPreference<T>(
        override val parent: SharedPreferences,
        override val key: String,
        private val read: (SharedPreferences, String) -> T,
        private val write: (SharedPreferences.Editor, String, T) -> SharedPreferences.Editor
) : SimplePreferenceAccessor<T> {
    /**
     * Nothing is cached: every read goes to SharedPreferences, so writes by other code to the key
     * show at once.
     */
    override fun getValue(): T = read(parent, key)

    /**
     * Only adds the change to the editor; nothing is stored until the caller commits or applies
     * it.
     */
    override fun SharedPreferences.Editor.putValue(newValue: T): SharedPreferences.Editor = write(this, key, newValue)
}

fun booleanPreference(parent: SharedPreferences, key: String, defaultValue: Boolean): SimplePreferenceAccessor<Boolean> =
        KeyPreference(parent, key, { p, k -> p.getBoolean(k, defaultValue) }, { e, k, v -> e.putBoolean(k, v) })

fun intPreference(parent: SharedPreferences, key: String, defaultValue: Int): SimplePreferenceAccessor<Int> =
        KeyPreference(parent, key, { p, k -> p.getInt(k, defaultValue) }, { e, k, v -> e.putInt(k, v) })

fun longPreference(parent: SharedPreferences, key: String, defaultValue: Long): SimplePreferenceAccessor<Long> =
        KeyPreference(parent, key, { p, k -> p.getLong(k, defaultValue) }, { e, k, v -> e.putLong(k, v) })

/**
 * putString with null removes the key, so a later read gives null again.
 */
fun optionalStringPreference(parent: SharedPreferences, key: String): SimplePreferenceAccessor<String?> =
        KeyPreference(parent, key, { p, k -> p.getString(k, null) }, { e, k, v -> e.putString(k, v) })

fun optionalBooleanPreference(parent: SharedPreferences, key: String): SimplePreferenceAccessor<Boolean?> =
        KeyPreference(parent, key,
                { p, k -> if (p.contains(k)) p.getBoolean(k, false) else null },
                { e, k, v -> if (v == null) e.remove(k) else e.putBoolean(k, v) })

/**
 * A value kept in any number of keys: [read] builds it from the preferences, [write] puts it into
 * an editor.
 */
fun <T> optionalObjectPreference(
        parent: SharedPreferences,
        read: (SharedPreferences) -> T?,
        write: (SharedPreferences.Editor, T?) -> SharedPreferences.Editor
): PreferenceAccessor<T?> = object : PreferenceAccessor<T?> {
    override val parent: SharedPreferences = parent

    // Built again from all its keys on every read.
    override fun getValue(): T? = read(parent)

    override fun SharedPreferences.Editor.putValue(newValue: T?): SharedPreferences.Editor = write(this, newValue)
}
