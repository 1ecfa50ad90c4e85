/*
 * Pairs an item and value with a category that keeps its raw string and classifies it by prefix.
 */
package com.ixroren.api.struct

import com.fasterxml.jackson.annotation.JsonCreator
import kotlin.jvm.JvmStatic

data class WebviewCreditItem(
    val item: String,
    val value: String,
    val category: Category
) {
    data class Category private constructor(val raw: String) {
        companion object {
            /**
             * Jackson creates Category from a plain JSON string through this factory.
             */
            @JsonCreator
            @JvmStatic
            fun fromString(raw: String) = Category(raw = raw)
        }

        /**
         * Prefix checks ignore case, so "VIRTUAL_NUMBER" counts as virtual.
         */
        val isVirtualNumber: Boolean get() = raw.startsWith("virtual", ignoreCase = true)
        val isCredit: Boolean get() = raw.startsWith("credit", ignoreCase = true)
        val isBonus: Boolean get() = raw.startsWith("bonus", ignoreCase = true)
    }
}
