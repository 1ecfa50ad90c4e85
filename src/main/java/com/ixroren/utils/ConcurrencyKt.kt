/*
 * Shortcuts that wrap a lateInit property delegate in the synchronized wrapper, either plain or
 * with a destructor handed straight through to lateInit.
 */
@file:JvmName("ConcurrencyKt")

package com.ixroren.utils

import com.ixroren.utils.property.SynchronizedReadWriteProperty
import com.ixroren.utils.property.lateInit
import com.ixroren.utils.property.synchronized

inline fun <T : Any> synchronizedLateInit(): SynchronizedReadWriteProperty<Any, T> = synchronized(lateInit<T>())


inline fun <T : Any> synchronizedLateInit(noinline destructor: (T) -> Unit): SynchronizedReadWriteProperty<Any, T> =
    synchronized(lateInit<T>(destructor))
