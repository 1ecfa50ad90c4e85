/*
 * Wraps a function that returns a string resource id into a validator, where 0 means valid and any
 * other value is the error message id.
 */
package com.ixroren.ui.utils

interface TextValidator {

    companion object {
        inline operator fun invoke(crossinline validator: (String) -> Int): TextValidator {
            return object : TextValidator {

                override fun invoke(text: String): ValidationResult {
                    return validator(text).let {
                        if (it == 0) ValidationResult.ok()
                        else ValidationResult.error(it)
                    }
                }
            }
        }
    }

    operator fun invoke(text: String): ValidationResult
}
