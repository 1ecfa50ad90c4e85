/*
 * Common contract for typed identifiers: each exposes its raw value, and rawString defaults to
 * that value's toString.
 */
package com.ixroren.core.model.type

interface Id<out T: Any> {
	val raw: T
	val rawString: String get() = raw.toString()
}
