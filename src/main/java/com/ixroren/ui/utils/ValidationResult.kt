/*
 * Result of a text check: either valid with message id 0, or invalid with the string resource id
 * to show.
 */
package com.ixroren.ui.utils

import android.support.annotation.StringRes

class ValidationResult private constructor(val isValid: Boolean,
                                           @StringRes val errorDescription: Int) {

    companion object {

        @JvmStatic
        fun ok() = ValidationResult(true, 0)

        @JvmStatic
        fun error(@StringRes error: Int) = ValidationResult(false, error)
    }
}
