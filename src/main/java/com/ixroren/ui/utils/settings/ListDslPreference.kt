/*
 * Ties a list preference to a String setting under the setting's name; chosen entries go into the
 * setting's RxVar, and while attached the setting's values flow back into value and dynamic
 * configuration on the GUI scheduler.
 */
package com.ixroren.ui.utils.settings

import android.content.Context
import android.support.v7.preference.ListPreference

import com.ixroren.settings.Setting
import com.ixroren.utils.guiThreadScheduler

import io.reactivex.disposables.CompositeDisposable

class ListDslPreference(
    val owner: Context,
    val accessor: Setting<String>,
    val configuration: Configuration<in ListPreference, in String>?,
    context: Context
) : ListPreference(context) {

    init {
        key = accessor.name
        onPreferenceChangeListener = update(accessor.value) { (it as CharSequence).toString() }
        applyConfiguration(configuration, value, false)
    }

    /**
     * Initialised after the init block runs, so init must not use it.
     */
    private val subscription = CompositeDisposable()

    override fun onAttached() {
        super.onAttached()
        subscription.add(accessor.value.bind(guiThreadScheduler) { value = it; applyConfiguration(configuration, it, true) })

    }


    override fun onDetached() {
        super.onDetached()
        subscription.clear()
    }


}
