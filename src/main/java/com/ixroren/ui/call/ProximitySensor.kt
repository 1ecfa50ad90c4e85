/*
 * Wraps the default proximity sensor in an RxJava Observable. sensorObservable registers a
 * listener when subscribed and unregisters it when disposed. observeProximitySensor maps each
 * reading to Close or Far and emits only changes.
 */
package com.ixroren.ui.call

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.Observable

fun SensorManager.observeProximitySensor(sensorDelay: Int = SensorManager.SENSOR_DELAY_NORMAL): Observable<Proximity> {
    val proximitySensor = getDefaultSensor(Sensor.TYPE_PROXIMITY)
    return when {
        // On devices without a proximity sensor, the stream completes at once without emitting.
        proximitySensor == null -> Observable.empty()
        else -> {
            sensorObservable(this, proximitySensor, sensorDelay)
                    .map {
                        // Only an exact reading of 0 counts as Close: 0.0 gives Close, and 5.0
                        // gives Far.
                        val otherPhoneSideIsTouchingOurPhone = it.values[0] == 0.toFloat()
                        when {
                            otherPhoneSideIsTouchingOurPhone -> Proximity.Close
                            else -> Proximity.Far
                        }
                    }
                    .distinctUntilChanged()
        }
    }
}

private fun sensorObservable(sensorManager: SensorManager, sensor: Sensor, sensorDelay: Int): Observable<SensorEvent> {
    return Observable.create<SensorEvent> { emitter ->
        val sensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                emitter.onNext(event)
            }

            // Accuracy changes are ignored; only readings are forwarded.
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        sensorManager.registerListener(sensorListener,
                sensor,
                sensorDelay)

        // Runs on dispose, so each subscriber's own listener is removed when that subscriber stops
        // observing.
        emitter.setCancellable {
            sensorManager.unregisterListener(sensorListener)
        }
    }
}
