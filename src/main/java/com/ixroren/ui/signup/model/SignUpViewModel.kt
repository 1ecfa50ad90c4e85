/*
 * Contract for sign-up screen state: an editable country code and phone number, plus an
 * observable, read-only selected country.
 */
package com.ixroren.ui.signup.model

import android.support.annotation.RequiresPermission
import com.ixroren.core.model.country.Country
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar

interface SignUpViewModel {

    val countryCode : RxVar<String>
    val phoneNumber : RxVar<String>
    val country: RxVal<Option<Country>>

    /**
     * Callers must hold the phone-state permission first.
     */
    @RequiresPermission(android.Manifest.permission.READ_PHONE_STATE)
    fun autodetectData()

    fun setCountry(country: Country?)
}
