package com.ixroren.utils.property

/**
 * Create synchronised delegate that wraps passed [readOnlyProperty].
 */
inline fun <R, T> synchronized(readOnlyProperty: ReadOnlyProperty<R, T>) = SynchronizedReadOnlyProperty(readOnlyProperty)

/**
 * Create synchronised delegate that wraps passed [readOnlyProperty].
 *
 * @param monitor is object to synchronise on. If omitted, [Any] instance is created.
 */
inline fun <R, T> synchronized(monitor: Any = Any(), readOnlyProperty: ReadOnlyProperty<R, T>)
        = SynchronizedReadOnlyProperty(readOnlyProperty, monitor)

/**
 * Create synchronised delegate that wraps passed [readWriteProperty].
 */
inline fun <R, T> synchronized(readWriteProperty: ReadWriteProperty<R, T>) = SynchronizedReadWriteProperty(readWriteProperty)

/**
 * Create synchronised delegate that wraps passed [readWriteProperty].
 *
 * @param monitor is object to synchronise on. If omitted, [Any] instance is created.
 */
inline fun <R, T> synchronized(monitor: Any = Any(), readWriteProperty: ReadWriteProperty<R, T>)
        = SynchronizedReadWriteProperty(readWriteProperty, monitor)
