/*
 * Answers rate lookups for phone numbers, caching each result for one day under a key of the
 * selected caller id and the destination number. The single-number overload goes through the set
 * version. A bulk cache read either covers every requested number, giving a completed future, or
 * leads to one API request for the whole set, whose results are stored back and returned.
 */
package com.ixroren.core.model.rates

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.v1.rates.GetRates
import com.ixroren.api.struct.Rates
import com.ixroren.core.model.settings.UserSettings
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.Cache
import com.ixroren.utils.day
import com.ixroren.utils.Futures.completedFuture
import com.ixroren.utils.Futures.failedFuture
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.get

class CachingRatesManager(
  private val kekuApiClient: KekuApiClient,
  private val userSettings: UserSettings
) : RatesManager {

  private val ratesCache = Cache<Direction, Rates>(1.day)

  override fun getRates(number: PhoneNumber): ListenableFuture<Rates> =
    getRates(setOf(number)).map { it[number]!! }

  override fun getRates(numbers: Set<PhoneNumber>): ListenableFuture<Map<PhoneNumber, Rates>> {
    // Without a caller id the result is a failed future rather than a thrown exception.
    val callerId = userSettings.callerId ?:
      return failedFuture(IllegalStateException("Can't query rates without caller id being selected"))
    val directions = numbers.map { Direction(callerId, it) }
    val ratesInCache = ratesCache.get(directions.toSet()) // Get them in bulk
    // A single miss refetches every number; for example, 3 requested with 2 cached sends GetRates
    // for all 3.
    return if (ratesInCache.size == numbers.size) {
      completedFuture(ratesInCache.mapKeys { (k, _) -> k.toPhoneNumber })
    } else {
      // The list fixes an order so rates in the response are paired with numbers by position
      // through zip.
      val numbersList = numbers.toList()
      kekuApiClient.execute(GetRates.forNumbers(numbersList))
        .map { ratesList ->
          numbersList.zip(ratesList).associate { (number, rates) ->
            ratesCache.put(Direction(callerId, number), rates)
            number to rates
          }
        }
    }
  }

  /**
   * Keyed by caller id as well as destination, so entries cached under a different caller id are
   * not reused.
   */
  private data class Direction(
    val fromCallerId: String,
    val toPhoneNumber: PhoneNumber
  )
}
