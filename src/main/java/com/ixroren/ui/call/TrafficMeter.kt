package com.ixroren.ui.call

import android.net.TrafficStats
import android.os.Process
import io.reactivex.Observable
import org.joda.time.Duration
import java.util.concurrent.TimeUnit

object TrafficMeter {

    fun totalRxBytes(measurementsPeriod: Duration): Observable<Long> {
        return Observable
                .interval(0, measurementsPeriod.millis, TimeUnit.MILLISECONDS)
                .map { TrafficStats.getUidRxBytes(Process.myUid()) }
    }

    fun rxBytesPerDuration(duration: Duration): Observable<Long> {
        return totalRxBytes(duration)
                // Each window pairs a total with the one before it, so only the bytes received
                // in between are counted.
                .buffer(2, 1)
                .filter { it.size == 2 }
                .map { (previousBytesValue, currentBytesValue) -> currentBytesValue - previousBytesValue }
    }
}
