/*
 * Contract for getting a smartdial number for a phone number and for storing a chosen one, both
 * answered asynchronously with a Smartdial.
 */
package com.ixroren.core.model.smartdial

import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.concurrent.ListenableFuture

interface SmartdialManager {
    fun generateSmartdial(country: CountryISO, phoneNumber: PhoneNumber): ListenableFuture<Smartdial>
    fun saveSmartdial(originNumber: PhoneNumber, smartdialNumber: PhoneNumber, countryISO: CountryISO): ListenableFuture<Smartdial>
}
