/*
 * Bit-flag helpers on Int; hasFlag is true if any bit is shared, e.g. 5 hasFlag 6.
 */
package com.ixroren.utils

infix fun Int.hasFlag(flag: Int) = this and flag != 0
infix fun Int.withFlag(flag: Int) = this or flag
