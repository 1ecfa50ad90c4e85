/*
 * Attaches a validator to an edit text. Losing focus runs the check and shows its message,
 * preferring the nearest text input layout ancestor and falling back to the edit text's own error.
 * After a failed check, a one-shot text watcher clears the error on the next edit and then removes
 * itself.
 */
package com.ixroren.ui.utils

import android.support.annotation.StringRes
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

class ViewBoundTextValidator private constructor(
        val textValidator: TextValidator,
        private val textEditor: EditText) : View.OnFocusChangeListener {

    companion object {

        @JvmStatic
        fun bind(textValidator: TextValidator, editText: EditText) {
            // The instance is not returned; it is kept only as the focus listener that init
            // registers.
            ViewBoundTextValidator(textValidator, editText)
        }

        @JvmStatic
        fun unbind(editText: EditText) {
            editText.onFocusChangeListener = null
        }
    }

    init {
        textEditor.onFocusChangeListener = this
    }

    private val textWatcher = object : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            populateErrorMessage(0)
            textEditor.removeTextChangedListener(this)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus.not()) {
            val errorDescription = textValidator(textEditor.text.toString()).errorDescription
            populateErrorMessage(errorDescription)

            if (errorDescription != 0) {
                // Removing the watcher first keeps it registered only once when focus is lost
                // repeatedly with invalid text.
                textEditor.removeTextChangedListener(textWatcher)
                textEditor.addTextChangedListener(textWatcher)
            }
        }
    }

    private fun populateErrorMessage(@StringRes errorMessage: Int) {
        findTextEditorLayout()?.let { textInputLayout ->
            textInputLayout.isErrorEnabled = errorMessage != 0
            textInputLayout.error = errorMessageString(errorMessage)
        } ?: textEditor.setError(errorMessageString(errorMessage))
    }

    private fun findTextEditorLayout(): TextInputLayout? {
        return findParentTextInputLayout(textEditor)
    }

    private fun findParentTextInputLayout(view: View): TextInputLayout? {
        // Walks up the parent chain. A parent that is neither the layout nor a view group, or a
        // missing parent, ends the search with null.
        return view.parent?.let {
            when (it) {
                is TextInputLayout -> it
                is ViewGroup -> findParentTextInputLayout(it)
                else -> null
            }
        }
    }

    private fun errorMessageString(@StringRes errorMessage: Int): CharSequence? {
        return when (errorMessage) {
            0 -> null
            else -> textEditor.context.getString(errorMessage)
        }
    }
}
