/*
 * Callbacks a phone number picker invokes to choose a country and to confirm the number.
 */
package com.ixroren.ui.phonepicker

interface PhonePickerClickHandler {
    fun selectCountry()
    fun confirmPhoneNumber()
}
