/*
 * Kotlin builder for preference hierarchies: screen and category make containers, action adds a
 * clickable item, and checkBox, switch, list, dropDown and textEditor return AccessorPreferenceDsl
 * builders whose factories create setting-bound widgets. category, action and the group-level
 * screen attach the new item to the receiving group before running the optional configurator, so
 * nested calls build children in place. The bound widgets rely on update to store user input in an
 * RxVar and on applyConfiguration to run a Configuration either at construction or on each bound
 * value.
 */
package com.ixroren.ui.utils.settings

import android.content.Context
import android.support.annotation.StringRes
import android.support.v14.preference.SwitchPreference
import android.support.v7.preference.CheckBoxPreference
import android.support.v7.preference.DropDownPreference
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceCategory
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceGroup
import android.support.v7.preference.PreferenceScreen

import com.ixroren.utils.RxVar

fun PreferenceFragmentCompat.screen(@StringRes title: Int, configurator: (PreferenceScreen.() -> Unit)? = null): PreferenceScreen =
    screen(resources.getString(title), configurator)

fun PreferenceFragmentCompat.screen(title: CharSequence, configurator: (PreferenceScreen.() -> Unit)? = null): PreferenceScreen {
    val screen = preferenceManager.createPreferenceScreen(context)
    screen.title = title
    // Unlike the group variant, the new screen is attached to nothing here; the caller must place
    // it.
    configurator?.invoke(screen)
    return screen
}


fun <T : PreferenceGroup> T.category(@StringRes title: Int, configurator: (PreferenceCategory.() -> Unit)? = null): PreferenceCategory =
    category(context.resources.getString(title), configurator)

fun <T : PreferenceGroup> T.category(title: CharSequence, configurator: (PreferenceCategory.() -> Unit)? = null): PreferenceCategory =
    addPref(configurator) {
        PreferenceCategory(it).apply {
            this.title = title
        }
    }


fun <T : PreferenceGroup> T.screen(@StringRes title: Int, configurator: (PreferenceScreen.() -> Unit)? = null): PreferenceScreen =
    screen(context.resources.getString(title), configurator)

fun <T : PreferenceGroup> T.screen(title: CharSequence, configurator: (PreferenceScreen.() -> Unit)? = null): PreferenceScreen {
    val screen = preferenceManager.createPreferenceScreen(context)
    screen.title = title
    // Added before the configurator runs, so children it creates go into a screen already in the
    // tree.
    addPreference(screen)
    configurator?.invoke(screen)
    return screen
}

val <T : PreferenceGroup> T.checkBox: AccessorPreferenceDsl<CheckBoxPreference, Boolean>
    get() = AccessorPreferenceDsl(this) { context, accessor, configuration -> CheckBoxDslPreference(context, accessor, configuration, context) }

val <T : PreferenceGroup> T.switch: AccessorPreferenceDsl<SwitchPreference, Boolean>
    get() = AccessorPreferenceDsl(this) { context, accessor, configuration -> SwitchDslPreference(context, accessor, configuration, context) }

fun <T : PreferenceGroup> T.action(action: () -> Unit, configurator: (Preference.() -> Unit)? = null): Preference =
    addPref(configurator) {
        Preference(it).apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                action()
                // Returning true reports the click as handled.
                true
            }
        }
    }

val <T : PreferenceGroup> T.list: AccessorPreferenceDsl<ListPreference, String>
    get() = AccessorPreferenceDsl(this) { context, accessor, configuration -> ListDslPreference(context, accessor, configuration, context) }

val <T : PreferenceGroup> T.dropDown: AccessorPreferenceDsl<DropDownPreference, String>
    get() = AccessorPreferenceDsl(this) { context, accessor, configuration -> DropDownDslPreference(context, accessor, configuration, context) }

val <T : PreferenceGroup> T.textEditor: AccessorPreferenceDsl<EditTextPreference, String>
    get() = AccessorPreferenceDsl(this) { context, accessor, configuration -> TextEditorDslPreference(context, accessor, configuration, context) }

internal fun <T : PreferenceGroup, P : Preference> T.addPref(
    configurator: (P.() -> Unit)? = null,
    preferenceFactory: (Context) -> P
): P {
    val p = preferenceFactory(context)
    this.isPersistent = false
    addPreference(p)
    // Runs after the item joins the group, so the configurator sees it already added.
    configurator?.invoke(p)
    return p
}

// Applies the configuration only when its dynamic flag matches whether this is a value change.
fun <T : Preference, V> T.applyConfiguration(
    configuration: Configuration<in T, in V>?,
    value: V,
    onChange: Boolean
) {
    // Example: a dynamic configuration skips the init call (onChange false) and runs on each bound
    // setting value (onChange true); a non-dynamic one runs only at construction; a null
    // configuration does nothing.
    if (configuration != null && onChange == configuration.isDynamic)
        configuration.apply(this, value)
}

/**
 * Builds the change listener used by all five bound widgets; mapping converts Android's raw new
 * value, and with the widgets' mappings a value of another type makes the cast throw
 * ClassCastException.
 */
internal fun <T : Any> update(rxVar: RxVar<T>, mapping: (Any?) -> T): Preference.OnPreferenceChangeListener =
    Preference.OnPreferenceChangeListener { _, value ->
        rxVar.value = mapping(value)
        // true lets the widget accept the value and update its own displayed state.
        true
    }
