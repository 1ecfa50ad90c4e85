package com.ixroren.utils.Futures

import android.app.Application
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise
import com.ixroren.utils.concurrent.failureOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException

/**
 * Error paths of the Futures helpers used by the request chains: recovery from failures and null
 * results, failures of a recovery itself, and a failure of zip.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FuturesTest {

    @Test
    fun recoverTurnsAFailureIntoTheRecoveredValue() {
        val recovered = failedFuture<Int>(IOException("offline")).recover { 7 }

        assertEquals(7, recovered.get())
    }

    @Test
    fun recoverTreatsANullResultAsAFailure() {
        var seen: Throwable? = null

        // A null result counts as a failure, so the recovery receives a NullPointerException.
        val recovered = completedFuture<String?>(null).recover { seen = it; "fallback" }

        assertEquals("fallback", recovered.get())
        assertTrue(seen is NullPointerException)
    }

    @Test
    fun recoverFailsWithTheExceptionThrownByTheRecovery() {
        val error = IllegalStateException("no fallback")

        // The type is given explicitly because the lambda only throws, so Int cannot be inferred
        // from it.
        val recovered = failedFuture<Int>(IOException("offline")).recover<Int> { throw error }

        assertSame(error, failureOf(recovered))
    }

    @Test
    fun recoverAsyncFollowsTheFailureOfTheRecoveryFuture() {
        val error = IOException("retry failed too")

        // The recovery's own failure becomes the result, and the original "offline" error is lost.
        val recovered = failedFuture<Int>(IOException("offline")).recoverAsync { failedFuture(error) }

        assertSame(error, failureOf(recovered))
    }

    @Test
    fun zipFailsWithTheFirstFailureWithoutWaitingForTheOther() {
        val error = IOException("left failed")

        // The promise never completes. If zip waited for it, get() inside failureOf would block
        // forever.
        val pair = failedFuture<Int>(error).zip(Promise<String>().future)

        assertSame(error, failureOf(pair))
    }

    @Test
    fun addCallbackReportsANullResultAsAFailure() {
        var failure: Throwable? = null

        // onSuccess fails the test if it is ever called.
        completedFuture<String?>(null).addCallback(
                onSuccess = { fail("A null result must not reach onSuccess") },
                onFailure = { failure = it })

        assertTrue(failure is NullPointerException)
    }
}
