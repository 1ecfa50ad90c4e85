package com.ixroren.utils.property

/**
 * Delegate with no destructor; reading before the first assignment throws.
 */
fun <T : Any> lateInit() = LateInitProperty<T>()

/**
 * @param destructor called on property replacement. Useful for disposable values.
 */
fun <T : Any> lateInit(destructor: (T) -> Unit) = LateInitProperty(destructor)
