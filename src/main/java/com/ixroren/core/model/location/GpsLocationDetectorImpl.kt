/*
 * Tracks the device's current country for the LocationDetector contract. On creation it seeds
 * country from the last known location, reverse-geocoded to a country code, and falls back to the
 * telephony network or SIM country. It then watches the coarse-location permission. Each time the
 * permission is reported granted, it emits the last known location followed by live
 * network-provider updates. Each location that geocodes to a country replaces the value, and
 * locations that cannot be resolved leave the previous country in place.
 */
package com.ixroren.core.model.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.telephony.TelephonyManager

import com.ixroren.core.model.type.CountryISO
import com.ixroren.infra.createLogger
import com.ixroren.utils.RxVar
import com.ixroren.utils.SystemService
import com.ixroren.utils.Try
import com.ixroren.utils.getOrElse
import com.ixroren.utils.getSystemService
import com.ixroren.utils.minutes
import com.ixroren.utils.or
import com.ixroren.utils.permissons.Permission
import com.ixroren.utils.permissons.PermissionsManager
import com.ixroren.utils.permissons.permissionsManager
import com.ixroren.utils.toOption

import io.reactivex.Observable

class GpsLocationDetectorImpl(private val context: Context) : LocationDetector {
    private val locationManager: LocationManager = context.getSystemService(SystemService.LocationManager)

    /**
     * Starts as an empty option when neither the location nor telephony yields a country.
     */
    override val country = RxVar(getInitialCountryIso(context).toOption())

    init {
        // Placed after the country initializer because Kotlin runs property initializers and init
        // blocks in declaration order, so country already exists when the first emitted location
        // writes to it.
        locationManager.networkLocationUpdates(context.permissionsManager).subscribe { location ->
            val iso = location.getCountryISO(context)
            // A null result from a missing geocoder match or a geocoding failure is skipped, so
            // the country keeps its previous value instead of being cleared.
            if (iso != null) {
                log.debug("Current country changed: {}", iso)
                country.value = iso.toOption()
            }
        }
    }

    companion object {
        /**
         * The logger is created lazily under the LocationDetector class name and shared by all
         * instances.
         */
        private val log by lazy { createLogger(LocationDetector::class.java) }

        @SuppressLint("MissingPermission")
        private fun LocationManager.lastKnownNetworkLocation(permissionsManager: PermissionsManager): Location? =
                if (permissionsManager.isPermissionGranted(Permission.AccessCoarseLocation)) {
                    getLocationProvider(this)?.let { provider ->
                        getLastKnownLocation(provider)
                    }
                } else {
                    null
                }

        // Prefers the network provider, otherwise the best enabled one.
        private fun getLocationProvider(locationManager: LocationManager): String? =
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER
                else locationManager.getBestProvider(Criteria(), true)

        /**
         * Supplies the first value of country. The location-derived country takes precedence over
         * telephony, and the result is null only when both give nothing.
         */
        fun getInitialCountryIso(context: Context): CountryISO? {
            val locationManager = context.getSystemService(SystemService.LocationManager)
            val telephonyManager = context.getSystemService(SystemService.TelephonyManager)

            val fromLocation = locationManager.lastKnownNetworkLocation(context.permissionsManager)?.getCountryISO(context)
            log.debug("Initial location by network: {}", fromLocation)
            // The telephony manager is nullable here; if it is absent, the fallback is skipped and
            // the result stays null.
            return fromLocation ?: telephonyManager?.getLastLocationBasedOnTelephony()
        }

        /**
         * Combines the network and SIM country codes with or, network first, and converts the
         * combined value through fromNullableRawValue.
         */
        private fun TelephonyManager.getLastLocationBasedOnTelephony(): CountryISO? =
                CountryISO.fromNullableRawValue(networkCountryIso.or(simCountryIso))

        private fun Location.getCountryISO(context: Context): CountryISO? {
            val configuration = context.resources.configuration
            @Suppress("DEPRECATION")
            val localeFromConfiguration = configuration.locale
            val geocoder = Geocoder(context, localeFromConfiguration)
            // Any exception thrown by the geocoder becomes an empty list, so this method returns
            // null instead of throwing.
            val addresses = Try {
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(latitude, longitude, 1)
            }
                    .getOrElse(emptyList())
            // Requests at most one address and uses only the first, passing its countryCode to
            // CountryISO.fromRawValue.
            return addresses.firstOrNull()?.let { CountryISO.fromRawValue(it.countryCode) }
        }

        /**
         * concatMap subscribes to each inner stream only after the previous one completes. The
         * live-update stream never calls onComplete, so once it starts it remains the active inner
         * stream.
         */
        private fun LocationManager.networkLocationUpdates(permissionsManager: PermissionsManager): Observable<Location> =
                permissionsManager.observePermission(Permission.AccessCoarseLocation)
                        .concatMap { permitted ->
                            log.debug("Location permission granted = {}", permitted)
                            when (permitted) {
                                // When permission is denied, nothing is emitted for that
                                // permission value.
                                false -> Observable.empty<Location>()
                                true -> {
                                    // Read at the moment the permission is reported granted, not
                                    // when the outer stream is subscribed.
                                    val initialLocation = lastKnownNetworkLocation(permissionsManager)
                                    // Live updates are preceded by the last known location, if any.
                                    networkLocationUpdatesImpl()
                                            .startWith(initialLocation?.let { Observable.just(it) } ?: Observable.empty())
                                }
                            }
                        }

        @SuppressLint("MissingPermission")
        private fun LocationManager.networkLocationUpdatesImpl(): Observable<Location> =
                Observable.create<Location> { emitter ->
                    log.debug("Subscribing to location updates")

                    // Only onLocationChanged feeds the emitter; the provider-state and status
                    // callbacks are ignored.
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            emitter.onNext(location)
                        }

                        override fun onProviderDisabled(provider: String) {
                        }

                        override fun onProviderEnabled(provider: String) {
                        }

                        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                        }
                    }

                    // If the network provider is off at subscription, no updates are requested and
                    // the stream emits nothing more, even if the provider is enabled later.
                    if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // Requests updates at least 60 minutes apart (3,600,000 ms) and at least
                        // 1000 metres apart.
                        requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60.minutes.toMillis(), 1000f, listener)
                    }

                    // Disposing the stream removes the listener. This call also runs when no
                    // updates were requested.
                    emitter.setCancellable {
                        removeUpdates(listener)
                    }
                }
    }
}
