/*
 * Exposes the detected country as an observable optional value, and currentCountry reads its
 * present value as a nullable CountryISO.
 */
package com.ixroren.core.model.location

import com.ixroren.core.model.type.CountryISO
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal

interface LocationDetector {
    val country: RxVal<Option<CountryISO>>

    val currentCountry: CountryISO?
        get() = country.value.nullable
}
