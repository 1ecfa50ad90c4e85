package com.ixroren.utils

import java.lang.ref.WeakReference

fun <T : Any?> weakRef(something: T) : WeakReference<T> = WeakReference(something)

@JvmName("weakRefOf")
fun <T : Any?> T.weakRef() : WeakReference<T> = WeakReference(this)

fun <T : Any?> emptyWeakRef() : WeakReference<T> = WeakReference<T>(null)

/**
 * The callback runs only while the referent is still reachable and not null; otherwise nothing
 * happens.
 */
inline fun <T : Any?> WeakReference<T>.read(callback: (T) -> Unit) {
    get()?.let(callback)
}

/**
 * Returns null when the referent has been collected, and also when the callback itself returns
 * null.
 */
inline fun <T : Any?, U : Any?> WeakReference<T>.invoke(callback: (T) -> U) : U? = get()?.let(callback)

/**
 * Runs block on the referent while it is still reachable; returns its result, or null once the
 * referent has been collected.
 */
inline fun <T : Any?, R> WeakReference<T>.withRefSafe(block: T.() -> R): R? = get()?.block()
