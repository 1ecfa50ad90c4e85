package com.ixroren.ui.call

import io.reactivex.Observable
import io.reactivex.functions.BiPredicate

import org.joda.time.Duration

object CallQualityMeter {

    private val instantCallQuality: Observable<CallQuality> =
            TrafficMeter.rxBytesPerDuration(Duration.standardSeconds(1))
                    .map { rxPerSecond ->
                        when {
                            // Thresholds are received bytes per one-second window: 9000 or more is
                            // Good, 4000 to 8999 Average, below 4000 Poor.
                            rxPerSecond >= 9 * 1000 -> CallQuality.Good
                            rxPerSecond >= 4 * 1000 -> CallQuality.Average
                            else -> CallQuality.Poor
                        }
                    }

    // Each access builds a new stream with its own measure counters.
    val callQuality: Observable<CallQuality>
        get() = instantCallQuality
                .startWith(CallQuality.Good)
                .distinctUntilChanged(object : BiPredicate<CallQuality, CallQuality> {

                    private var poorQualityMeasures = 0
                    private var averageQualityMeasures = 0

                    // Returning true suppresses newValue, so the when below, which tells whether
                    // newValue is shown, is negated. Poor is held back until the tenth
                    // consecutive Poor reading, e.g. nine Poor seconds still show Good. Average is
                    // held back until the third Average reading since the last reset. Any other
                    // change resets both counters and passes through.
                    override fun test(previousValue: CallQuality, newValue: CallQuality): Boolean {
                        return !when {
                            newValue == CallQuality.Poor -> {
                                poorQualityMeasures += 1
                                if (poorQualityMeasures == 10) averageQualityMeasures = 0
                                poorQualityMeasures == 10
                            }
                            // An Average reading breaks a run of Poor readings but does not clear
                            // the Average count, so Average readings separated by Poor ones still
                            // add up until Poor is shown.
                            newValue == CallQuality.Average -> {
                                poorQualityMeasures = 0
                                averageQualityMeasures += 1
                                averageQualityMeasures == 3
                            }
                            newValue == previousValue -> false
                            else -> {
                                poorQualityMeasures = 0
                                averageQualityMeasures = 0
                                true
                            }
                        }
                    }
                })
}
