package com.ixroren.utils.concurrent

import io.reactivex.Single

/*
 * For kotlin
 */
fun <T> Single<T>.toListenableFuture(): ListenableFuture<T> {
    return ListenableFuture.fromSingle(this)
}

/**
 * Bridges callback completion into a Single; success and failure of this future become onSuccess
 * and onError of the emitter.
 */
fun <T : Any> ListenableFuture<T>.toSingle(): Single<T> {
    return Single.create { emitter ->
        this.addCallback(object : ListenableFuture.Callback<T> {

            override fun onSuccess(result: T) {
                emitter.onSuccess(result)
            }

            override fun onFailure(error: Throwable) {
                emitter.onError(error)
            }
        })
    }
}
