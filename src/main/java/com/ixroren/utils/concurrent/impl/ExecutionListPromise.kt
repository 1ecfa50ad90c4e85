/*
 * Implements Promise over a future that is never run as a task. complete(Try) passes a Success
 * value to set and a Failure to setException. The inner subclass only makes those setters public,
 * and the shared noop callable is its placeholder body.
 */
package com.ixroren.utils.concurrent.impl

import com.ixroren.utils.Failure
import com.ixroren.utils.Success
import com.ixroren.utils.Try
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise
import java.util.concurrent.Callable

class ExecutionListPromise<T> : Promise<T> {

    private val futureImpl = SettableFuture()

    override val future: ListenableFuture<T> = futureImpl

    override fun complete(result: Try<out T>) {
        when (result) {
            is Success -> futureImpl.set(result.value)
            is Failure -> futureImpl.setException(result.failure)
        }
    }

    // Completed only through set/setException; the task itself never runs.
    private inner class SettableFuture : ListenableFutureTask<T>(noopCallable<T>()) {

        public override fun set(v: T) {
            super.set(v)
        }

        public override fun setException(t: Throwable) {
            super.setException(t)
        }
    }

    companion object {

        /**
         * One instance serves every T. It throws if it is ever run, because the future is
         * completed only through the setters.
         */
        private val noopCallable: Callable<*> = Callable<Nothing> { throw IllegalStateException("Shouldn't be called") }

        /**
         * The cast cannot fail at runtime because generics are erased, and this callable never
         * returns a value.
         */
        @Suppress("unchecked_cast")
        fun <T> noopCallable() = noopCallable as Callable<T>
    }
}
