/*
 * Contract for fetching rates asynchronously, for one number or for a set keyed by number.
 */
package com.ixroren.core.model.rates

import com.ixroren.api.struct.Rates
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.concurrent.ListenableFuture

interface RatesManager {

  fun getRates(number: PhoneNumber): ListenableFuture<Rates>

  fun getRates(numbers: Set<PhoneNumber>): ListenableFuture<Map<PhoneNumber, Rates>>

}
