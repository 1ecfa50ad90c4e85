/*
 * Extensions that update an RxVar by transformation, expose it through a two-way Conversion, or
 * feed it from another stream.
 */
@file:JvmName("RxVarKt")

package com.ixroren.utils

import com.ixroren.utils.codec.Conversion
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

fun <T: Any> RxVar<T>.modify(modification: T.() -> T) {
    value = modification(value)
}
fun <I: Any, O: Any> RxVar<I>.map(conversion: Conversion<I, O>): RxVar<O> {
    return object: RxVar<O>() {
        override val valueUpdates: Observable<O> get() = this@map.valueUpdates.map(conversion::convert)
        override var value: O
            get() = conversion.convert(this@map.value)
            set(value) {
                // Writes are stored in the source as reverseConvert(value), so this view keeps no
                // state of its own.
                this@map.value = conversion.reverseConvert(value)
            }
    }
}
fun <I: Any> RxVar<I>.populateFrom(observable: Observable<out I>): Disposable =
        observable.subscribe { this.value = it }
