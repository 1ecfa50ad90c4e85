package com.ixroren.utils.concurrent

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Error paths of ListenableFuture and Promise that every request and job chain rests on: failures
 * and cancellations pass through map, allAsList stops at the first failure, toSingle hands the
 * original error to Rx.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ListenableFutureTest {

    @Test
    fun mapPassesAFailureThroughWithoutCallingTheFunction() {
        val error = IOException("request failed")
        var called = false

        // A failure skips the function entirely and passes through as the same instance.
        val mapped = ListenableFuture.failed<Int>(error).map { called = true; it + 1 }

        assertSame(error, failureOf(mapped))
        assertFalse(called)
    }

    @Test
    fun mapOfACancelledFutureFailsWithCancellation() {
        // failureOf catches only ExecutionException. This passes only if the cancellation reaches
        // the mapped future as a failure cause rather than as a cancel.
        val mapped = ListenableFuture.cancelled<Int>().map { it + 1 }

        assertTrue(failureOf(mapped) is CancellationException)
    }

    @Test
    fun mapFailsWithTheExceptionThrownByTheFunction() {
        val error = IllegalArgumentException("cannot parse")

        // The type is given explicitly because the lambda only throws.
        val mapped = ListenableFuture.completed("x").map<Int> { throw error }

        assertSame(error, failureOf(mapped))
    }

    @Test
    fun allAsListFailsAtTheFirstFailureWithoutWaitingForTheRest() {
        val error = IOException("second request failed")
        // This promise is never completed. isDone being true right away shows that allAsList did
        // not wait for it.
        val neverCompleted = Promise<Int>()

        val all = ListenableFuture.allAsList(listOf(
                ListenableFuture.completed(1), ListenableFuture.failed(error), neverCompleted.future))

        assertTrue(all.isDone)
        assertSame(error, failureOf(all))
    }

    @Test
    fun toSingleOfAFailedFutureErrorsWithTheOriginalFailure() {
        val error = IOException("socket closed")

        // The error must be the same instance, not wrapped.
        ListenableFuture.failed<String>(error).toSingle().test().assertError(error)
    }

    @Test
    fun cancellingAPromiseReportsCancellationToItsCallbacks() {
        val promise = Promise<String>()
        var failure: Throwable? = null
        promise.future.addCallback(object : ListenableFuture.Callback<String> {
            override fun onSuccess(result: String?) {}
            override fun onFailure(error: Throwable) { failure = error }
        })

        // The check follows right after cancel without waiting, so onFailure must already have run
        // by then.
        promise.cancel()

        assertTrue(failure is CancellationException)
    }
}
