/*
 * Callback for receiving the Country the user picked.
 */
package com.ixroren.ui.countrypicker

import com.ixroren.core.model.country.Country

interface OnCountrySelectedListener {
    fun onCountrySelected(country: Country)
}
