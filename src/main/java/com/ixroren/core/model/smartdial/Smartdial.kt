/*
 * Holds one smartdial result: the assigned number, the number it comes from, its country and a
 * novelty flag.
 */
package com.ixroren.core.model.smartdial

import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.PhoneNumber

data class Smartdial(val phoneNumber: PhoneNumber,
                     val originPhoneNumber: PhoneNumber,
                     val countryISO: CountryISO,
                     val isNew: Boolean)
