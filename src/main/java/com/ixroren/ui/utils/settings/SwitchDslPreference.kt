/*
 * Mirrors a Boolean setting in a switch: user flips go into the setting's RxVar, and between
 * onAttached and onDetached a GUI-scheduler binding pushes setting values into isChecked and
 * reruns dynamic configuration.
 */
package com.ixroren.ui.utils.settings

import android.content.Context
import android.support.v14.preference.SwitchPreference

import com.ixroren.settings.Setting
import com.ixroren.utils.guiThreadScheduler

import io.reactivex.disposables.CompositeDisposable

class SwitchDslPreference(
    val owner: Context,
    val accessor: Setting<Boolean>,
    val configuration: Configuration<in SwitchPreference, in Boolean>?,
    context: Context
) : SwitchPreference(context) {

    init {
        // Android's raw new value is cast to Boolean and stored in the RxVar.
        onPreferenceChangeListener = update(accessor.value) { it as Boolean }
        applyConfiguration(configuration, isChecked, false)
    }

    private val subscription = CompositeDisposable()

    override fun onAttached() {
        super.onAttached()
        subscription.add(accessor.value.bind(guiThreadScheduler) { isChecked = it; applyConfiguration(configuration, it, true) })

    }


    override fun onDetached() {
        super.onDetached()
        subscription.clear()
    }

}
