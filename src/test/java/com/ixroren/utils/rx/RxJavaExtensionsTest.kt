package com.ixroren.utils.rx

import android.app.Application
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.second
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The Rx helpers the web socket client and the address book rest on, with time driven by a test
 * scheduler in place of the computation scheduler.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RxJavaExtensionsTest {

    private val scheduler = TestScheduler()

    @Before
    fun setUp() {
        // Makes the time-based helpers run on virtual time that the test advances by hand.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
    }

    @After
    fun tearDown() {
        // Restores the real schedulers so later tests are not left on the test scheduler.
        RxJavaPlugins.reset()
    }

    @Test
    fun mapNotNullDropsTheItemsMappedToNull() {
        // Odd numbers map to null and are dropped, and the order of the rest is kept.
        Observable.just(1, 2, 3, 4)
                .mapNotNull { if (it % 2 == 0) "even $it" else null }
                .test()
                .assertResult("even 2", "even 4")
    }

    @Test
    fun throttleFollowupsKeepsTheFirstAndTheLastItemOfABurst() {
        val subject = PublishSubject.create<String>()
        // "a" at 0 ms is emitted at once. "b" at 300 ms and "c" at 600 ms fall in the same burst,
        // so only "c", the last of them, follows, and "b" is dropped.
        val observer = subject.throttleFollowups(1.second).test()

        subject.onNext("a")
        scheduler.advanceTimeBy(300, TimeUnit.MILLISECONDS)
        subject.onNext("b")
        scheduler.advanceTimeBy(300, TimeUnit.MILLISECONDS)
        subject.onNext("c")
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)

        observer.assertValues("a", "c")
    }

    @Test
    fun throttleFollowupsEmitsALoneItemOnce() {
        val subject = PublishSubject.create<String>()
        val observer = subject.throttleFollowups(1.second).test()

        subject.onNext("a")
        // Three quiet seconds pass without a second emission of "a".
        scheduler.advanceTimeBy(3, TimeUnit.SECONDS)

        observer.assertValues("a")
    }

    @Test
    fun completeOnItemTimeoutCompletesAndRunsOnTimeoutWhenNothingArrives() {
        var timedOut = false
        val observer = PublishSubject.create<Int>()
                .completeOnItemTimeout(5, TimeUnit.SECONDS) { timedOut = true }
                .test()

        // Exactly 5 seconds with no item are enough for the stream to complete empty and run the
        // callback.
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS)

        observer.assertResult()
        assertTrue(timedOut)
    }

    @Test
    fun completeOnItemTimeoutHasNoEffectOnceAnItemArrived() {
        val subject = PublishSubject.create<Int>()
        var timedOut = false
        val observer = subject.completeOnItemTimeout(5, TimeUnit.SECONDS) { timedOut = true }.test()

        subject.onNext(1)
        // Once an item has arrived, 10 quiet seconds neither complete the stream nor run the
        // callback.
        scheduler.advanceTimeBy(10, TimeUnit.SECONDS)

        observer.assertValues(1).assertNotComplete()
        assertFalse(timedOut)
    }

    @Test
    fun observeFutureErrorsWithTheFailureOfTheFuture() {
        val error = IOException("no socket")

        // The future comes from a supplier, and its failure reaches Rx as the same instance.
        RxJavaExtensions.observeFuture<String> { ListenableFuture.failed(error) }
                .test()
                .assertError(error)
    }
}
