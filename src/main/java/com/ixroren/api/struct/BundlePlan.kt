/*
 * Holds a bundle plan's id, its USD price kept as a string, its names and its country.
 */
package com.ixroren.api.struct

import com.ixroren.core.model.type.CountryISO

data class BundlePlan (
    val planId: Int,
    val priceUSD: String,
    val displayName: String,
    val additionalInfo: String,
    val countryISO: CountryISO
)
