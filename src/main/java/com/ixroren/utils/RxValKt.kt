/*
 * Derives a read-only RxVal whose value and updates pass through mapping on every read or
 * emission.
 */
@file:JvmName("RxValKt")

package com.ixroren.utils

import io.reactivex.Observable

fun <I: Any, O: Any> RxVal<I>.mapValue(mapping: (I) -> O): RxVal<O> {
    return object: RxVal<O>() {
        override val valueUpdates: Observable<O> get() = this@mapValue.valueUpdates.map(mapping)
        override val value: O get() = mapping(this@mapValue.value)
    }
}
