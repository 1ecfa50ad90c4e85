/*
 * Reports the user's country as an observable value derived from telephony data, gated on the
 * ReadGsmParams permission. Each permission emission is turned, through concatMap, into an inner
 * stream. When permission is granted and a telephony service exists, a listener re-reads the
 * country on each service-state change and emits any non-null result. A denial or a missing
 * telephony service gives an empty inner stream instead. The emitted countries are wrapped as
 * options into a memoized RxVal that starts at None.
 */
package com.ixroren.core.model.location

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager

import com.ixroren.core.model.type.CountryISO
import com.ixroren.infra.logger
import com.ixroren.utils.getSystemService
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.SystemService
import com.ixroren.utils.or
import com.ixroren.utils.toOption
import com.ixroren.utils.permissons.Permission
import com.ixroren.utils.permissons.getPermissionsManager

import io.reactivex.Observable

/**
 * Class is used to find out country of the user based on the used network, or the SIM card
 */
class NetworkLocationDetectorImpl(
  private val context: Context
) : LocationDetector {

  private val permissionsManager = context.getPermissionsManager()

  /**
   * Last, best found by network location
   */
  private val networkBasedLocation: Observable<CountryISO> = permissionsManager
    .observePermission(Permission.ReadGsmParams)
    .concatMap { granted ->
      if (granted) {
        // The lookup can return null on devices without telephony, so that case is handled before
        // any listener is registered.
        val tm = context.getSystemService(SystemService.TelephonyManager)
        if (tm == null) {
          log.warn("No telephony provided on this device, we will not be able to detect country")
          Observable.empty<CountryISO>()
        } else {
          log.info("Listening to network location now, since permission is granted")
          observeNetworkCountryIso(tm)
        }
      } else {
        // Without the permission this branch emits no country.
        Observable.empty<CountryISO>()
      }
    }

  /**
   * Actually detected country
   */
  override val country: RxVal<Option<CountryISO>> =
    RxVal.memoizeOf(None, networkBasedLocation.map { it.toOption() })

  companion object {

    private val log by logger(NetworkLocationDetectorImpl::class)

    /**
     * Returns first non-null country iso, either from the network or the sim
     *
     * @return country iso or null
     */
    private fun getLastLocationBasedOnTelephony(telephonyManager: TelephonyManager): CountryISO? = CountryISO
      .fromNullableRawValue(
        telephonyManager.networkCountryIso or telephonyManager.simCountryIso
      )

    // Used to obtain network based location
    private fun observeNetworkCountryIso(telephonyManager: TelephonyManager): Observable<CountryISO> = Observable.create { res ->
      log.debug("Subscribing to network updates")
      // Null lookups are dropped here, so subscribers only ever receive an actual country value.
      val listener = NetworkCountryListener(telephonyManager) {
        if (it != null) {
          res.onNext(it)
        }
      }
      // Registering for LISTEN_SERVICE_STATE makes the platform call onServiceStateChanged on each
      // service-state change.
      telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE)
      // Disposing the subscription re-registers the same listener with LISTEN_NONE, which stops
      // its callbacks instead of leaving it registered with the TelephonyManager.
      res.setCancellable { telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE) }
    }

    private class NetworkCountryListener(
      val telephonyManager: TelephonyManager,
      private val consumer: (CountryISO?) -> Unit
    ) : PhoneStateListener() {

      @Suppress("OVERRIDE_DEPRECATION")
      override fun onServiceStateChanged(serviceState: ServiceState?) {
        super.onServiceStateChanged(serviceState)
        // The ServiceState argument itself is not inspected; the country is re-read from the
        // TelephonyManager each time, network value combined with SIM value through the or helper.
        consumer(getLastLocationBasedOnTelephony(telephonyManager))
      }
    }
  }
}
