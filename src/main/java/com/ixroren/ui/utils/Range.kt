/*
 * A start and end pair; -1 in either means unset.
 */
package com.ixroren.ui.utils

class Range(var start: Int = -1, var end: Int = -1) {
    fun isValid() = this.start != -1 && this.end != -1
}
