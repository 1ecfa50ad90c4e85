/*
 * Promise whose future comes from a PublishSubject reduced to a Single, so one result or error is
 * delivered to the future.
 */
package com.ixroren.utils.concurrent.rx

import com.ixroren.utils.Failure
import com.ixroren.utils.Success
import com.ixroren.utils.Try
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean

internal class SingleEmitterPromise<T: Any>: Promise<T> {

    private val subject = PublishSubject.create<T>()
    private val isComplete = AtomicBoolean(false)
    override val future: ListenableFuture<T> = ListenableFuture.fromSingle(subject.singleOrError())

    override fun complete(result: Try<T>) {
        // Only the first complete call takes effect, and later results are dropped.
        if (isComplete.compareAndSet(false, true)) {
            when (result) {
                is Success -> subject.onNext(result.value)
                is Failure -> subject.onError(result.failure)
            }
            // singleOrError emits the value only on completion; after onError the subject ignores
            // this call.
            subject.onComplete()
        }
    }
}
