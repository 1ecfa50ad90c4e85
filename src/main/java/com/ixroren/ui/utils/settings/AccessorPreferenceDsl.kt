/*
 * Builds preferences of type T and adds them to a parent group, taking either a mutable property
 * reference or a Setting. The property overloads first wrap the reference in a Setting. Every call
 * then ends in create, where an optional configurator is wrapped as a static or value-dependent
 * Configuration and passed to impl through parent.addPref.
 */
package com.ixroren.ui.utils.settings

import android.content.Context
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceGroup
import com.ixroren.settings.Setting
import kotlin.reflect.KMutableProperty0

class AccessorPreferenceDsl<T : Preference, V : Any>(
  private val parent: PreferenceGroup,
  private val impl: (Context, Setting<V>, Configuration<in T, in V>?) -> T
) {

  operator fun invoke(accessor: KMutableProperty0<V>, configurator: (T.() -> Unit)? = null): T {
    return this(Setting(accessor), configurator)
  }

  operator fun invoke(accessor: KMutableProperty0<V>, configurator: (T.(V) -> Unit)? = null): T {
    return this(Setting(accessor), configurator)
  }

  operator fun invoke(accessor: Setting<V>, configurator: (T.() -> Unit)? = null): T {
    // A configurator with no value parameter becomes a static Configuration; a null configurator
    // stays null, so impl receives no configuration at all.
    return create(accessor, configurator?.let { Configuration.static(it) })
  }

  operator fun invoke(accessor: Setting<V>, configurator: (T.(V) -> Unit)? = null): T {
    return create(accessor, configurator?.let { Configuration.dynamic(it) })
  }

  @Suppress("UNCHECKED_CAST")
  private fun create(accessor: Setting<V>, configuration: Configuration<in T, in V>?): T {
    // The lambda's argument is the Context that impl needs, given by addPref, so impl only runs
    // once the group hands it over.
    return parent.addPref { impl(it, accessor, configuration) }
  }

}
