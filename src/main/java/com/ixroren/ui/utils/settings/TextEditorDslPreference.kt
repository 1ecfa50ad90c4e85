/*
 * Edits a String setting as free text, keyed by the setting's name: committed text goes into the
 * setting's RxVar, and while attached a GUI-scheduler binding copies setting values into text and
 * reruns dynamic configuration.
 */
package com.ixroren.ui.utils.settings

import android.content.Context
import android.support.v7.preference.EditTextPreference

import com.ixroren.settings.Setting
import com.ixroren.utils.guiThreadScheduler

import io.reactivex.disposables.CompositeDisposable

class TextEditorDslPreference(
    val owner: Context,
    val accessor: Setting<String>,
    val configuration: Configuration<in EditTextPreference, in String>?,
    context: Context
) : EditTextPreference(context) {

    init {
        key = accessor.name
        onPreferenceChangeListener = update(accessor.value) { (it as CharSequence).toString() }
        // At construction text holds the widget's own value, and only non-dynamic configuration
        // runs.
        applyConfiguration(configuration, text, false)
    }

    private val subscription = CompositeDisposable()

    override fun onAttached() {
        super.onAttached()
        subscription.add(accessor.value.bind(guiThreadScheduler) { text = it; applyConfiguration(configuration, it, true) })

    }


    override fun onDetached() {
        super.onDetached()
        subscription.clear()
    }


}
