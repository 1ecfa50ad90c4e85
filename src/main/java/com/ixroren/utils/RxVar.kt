/*
 * Adds a settable value to RxVal and builds writable holders. One kind of holder pushes each
 * assignment to its own update stream. Others mirror a Kotlin property, or read from an RxVal
 * while writing through a callback.
 */
package com.ixroren.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlin.reflect.KMutableProperty

abstract class RxVar<T: Any> protected constructor(): RxVal<T>() {
    abstract override var value: T

    companion object {
        operator fun <T: Any> invoke(initialValue: T, checkIfUpdated: Boolean = false): RxVar<T> {
            return object: RxVar<T>() {
                private val updatesSubject = PublishSubject.create<T>()
                override var value: T = initialValue
                    set(value) {
                        // With checkIfUpdated, an equal value is neither stored nor emitted;
                        // otherwise every assignment emits, even duplicates.
                        if (!checkIfUpdated || field != value) {
                            field = value
                            updatesSubject.onNext(value)
                        }
                    }
                override val valueUpdates: Observable<T> = updatesSubject
            }
        }
        fun <T: Any> propertyWrapper(property: KMutableProperty<T>): RxVar<T> {
            val rxvar = RxVar(property.getter.call())
            // Later assignments are written back through reflection, but changes made directly to
            // the property are never observed.
            rxvar.valueUpdates.subscribe { property.setter.call(it) }
            return rxvar
        }
        fun <T: Any> optionalPropertyWrapper(property: KMutableProperty<T?>): RxVar<Option<T>> {
            val rxvar = RxVar(property.getter.call().toOption())
            rxvar.valueUpdates.subscribe { property.setter.call(it.nullable) }
            return rxvar
        }
        fun <T: Any> fromVal(rxVal: RxVal<T>, setter: (newValue: T) -> Unit): RxVar<T> {
            return object: RxVar<T>() {
                /**
                 * Assignments reach only setter, so updates appear only if setter makes rxVal
                 * emit.
                 */
                override val valueUpdates: Observable<T> = rxVal.valueUpdates
                override var value: T
                    get() = rxVal.value
                    set(value) { setter(value) }
            }
        }
    }
}
