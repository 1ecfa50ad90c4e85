/*
 * Builds an Observable that emits Unit once per duration on the given scheduler, which defaults to
 * computation. The first item arrives after one full duration.
 */
package com.ixroren.utils.rx

import com.ixroren.utils.Duration
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object Interval {
    operator fun invoke(duration: Duration, scheduler: Scheduler = Schedulers.computation()): Observable<Unit> {
        // Each subscriber gets its own periodic task, and disposing the subscription cancels that
        // task through the emitter's disposable.
        return Observable.create { emitter ->
            emitter.setDisposable(scheduler.schedulePeriodicallyDirect(
                    {
                        emitter.onNext(Unit)
                    },
                    duration.toMillis(),
                    duration.toMillis(),
                    TimeUnit.MILLISECONDS))
        }
    }
}
