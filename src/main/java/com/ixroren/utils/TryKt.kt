/*
 * Extension helpers for Try: reading a value with a fallback, chaining a retry, mapping a success
 * and converting to RxJava Maybe or Single.
 */
@file:JvmName("TryKt")

package com.ixroren.utils

import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Returns the contained value if this is a [Success], or the results of calling [alternative] if a [Failure]
 */
inline fun <T : Any?> Try<T>.orElse(alternative: () -> T): T = when {
    this.isSuccess() -> this.get()
    else -> alternative()
}

/**
 * An exception from alternative is caught and returned as a Failure rather than thrown.
 */
fun <T : Any?> Try<T>.orElseTry(alternative: () -> T): Try<T> = when {
    this.isSuccess() -> this
    else -> Try(alternative)
}

fun <T : Any?> Try<T>.getOrElse(alternative: T): T = this.orNull() ?: alternative

infix fun <T : Any?, R> Try<T>.map(mapper: (T) -> R): Try<R> = when (this) {
    is Success -> Try { mapper(this.value) }
    is Failure -> this
}

/**
 * Restricted to non-null T because RxJava rejects null values.
 */
fun <T : Any> Try<T>.toMaybe(): Maybe<T> {
    return when (this) {
        is Success -> Maybe.just(this.value)
        is Failure -> Maybe.error(this.failure)
    }
}

fun <T : Any> Try<T>.toSingle(): Single<T> {
    return when (this) {
        is Success -> Single.just(this.value)
        is Failure -> Single.error(this.failure)
    }
}
